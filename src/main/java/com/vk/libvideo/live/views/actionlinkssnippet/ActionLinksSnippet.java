package com.vk.libvideo.live.views.actionlinkssnippet;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vk.bridges.ActionLinksBridge;
import com.vk.dto.actionlinks.ActionLink;

/** The action link a live video shows: its text; a click opens it. Shown only with a link and in state 1. */
public class ActionLinksSnippet extends TextView {

    private ActionLink actionLink;
    private boolean visible;

    public ActionLinksSnippet(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (actionLink != null) ActionLinksBridge.get().open(getContext(), actionLink.getLink());
        });
        update();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        update();
    }

    public void setActionLink(ActionLink link) {
        actionLink = link;
        setText(link == null ? null : link.getText());
        update();
    }

    /** 1: shown, 0: hidden. */
    public void setState(int state) {
        setVisible(state == 1);
    }

    private void update() {
        setVisibility(visible && actionLink != null ? View.VISIBLE : View.GONE);
    }
}
