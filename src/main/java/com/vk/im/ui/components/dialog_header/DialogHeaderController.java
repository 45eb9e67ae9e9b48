/*
 * Coordinates a dialog header made of three components: info, message actions and edit. The
 * controller remembers which of them is on screen in `screen` and mirrors that onto a
 * DialogHeaderVc whenever one is attached. Every change goes through showInfo, showActions or
 * showEdit, which skip the change when that screen is already current and otherwise animate it.
 * Component callbacks lead either to navigator and bridge calls that open other screens, or to the
 * outer DialogHeaderCallback. The view can be attached and detached many times; release only tears
 * down the three components.
 */
package com.vk.im.ui.components.dialog_header;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.vk.bridges.AuthAccount;
import com.vk.bridges.AuthBridge;
import com.vk.bridges.StoriesBridge;
import com.vk.bridges.UsersBridge;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.dialogs.DialogExt;
import com.vk.im.engine.models.dialogs.DialogMembersListExt;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.bridges.ImBridge;
import com.vk.im.ui.bridges.ImNavigator;
import com.vk.im.ui.components.common.DialogActionsUiDelegate;
import com.vk.im.ui.components.dialog_header.actions.DialogHeaderActionsComponent;
import com.vk.im.ui.components.dialog_header.actions.DialogHeaderActionsComponentCallback;
import com.vk.im.ui.components.dialog_header.edit.DialogHeaderEditComponent;
import com.vk.im.ui.components.dialog_header.edit.DialogHeaderEditComponentCallback;
import com.vk.im.ui.components.dialog_header.info.DialogHeaderInfoComponent;
import com.vk.im.ui.components.dialog_header.info.DialogHeaderInfoComponentCallback;
import com.vk.im.ui.themes.DialogThemeBinder;
import com.vk.navigation.ActivityLauncher;

import java.util.List;

import kotlin.collections.CollectionsKt;

@UiThread
public final class DialogHeaderController {
    /**
     * The engine's configured context, used to build the actions component.
     */
    private final Context appContext;
    private final DialogHeaderActionsComponent actionsComponent;
    private final DialogHeaderEditComponent editComponent;
    private final DialogHeaderCallback callback;
    private final ImBridge bridge;
    /**
     * The launcher's context, used for every screen opened from the info callbacks.
     */
    private final Context launcherContext;
    private final ActivityLauncher launcher;
    private final StoriesBridge storiesBridge;
    private final DialogHeaderInfoComponent infoComponent;
    /**
     * Null until attachView and after detachView. Each use is null-checked, so while detached a
     * screen change only updates `screen`.
     */
    private DialogHeaderVc viewController;
    /**
     * Starts as INFO and outlives view detachment, so a newly attached view shows the same screen
     * again.
     */
    private Screen screen;

    public DialogHeaderController(@NonNull ImEngine engine, @NonNull ImBridge bridge, @NonNull StoriesBridge storiesBridge, @NonNull ActivityLauncher launcher, @NonNull DialogThemeBinder themeBinder, @NonNull DialogExt dialog, @NonNull DialogHeaderCallback callback) {
        this.bridge = bridge;
        this.storiesBridge = storiesBridge;
        this.launcher = launcher;
        this.callback = callback;
        this.appContext = engine.getConfig().getContext();
        this.launcherContext = this.launcher.getContext();
        this.infoComponent = new DialogHeaderInfoComponent(engine, this.bridge, this.storiesBridge, this.launcher, themeBinder);
        this.actionsComponent = new DialogHeaderActionsComponent(this.appContext, engine, themeBinder);
        this.editComponent = new DialogHeaderEditComponent();
        this.screen = Screen.INFO;
        // The account is read once here, so the user id and profile given to the info component
        // are not refreshed later.
        AuthAccount account = AuthBridge.get().getAccount();
        this.infoComponent.setCallback(new InfoCallback());
        this.infoComponent.setCurrentUserId(account.getUserId());
        this.infoComponent.setAccount(account.getProfile(), account.getSettings());
        // The info component gets the dialog's id together with the full dialog object.
        this.infoComponent.setDialog(dialog.getDialog().getId(), dialog);
        this.actionsComponent.setCallback(new ActionsCallback());
        this.actionsComponent.setDialogId(dialog.getDialog().getId());
        this.editComponent.setCallback(new EditCallback());
    }

    public final void onDestroy() {
        DialogHeaderVc vc = this.viewController;
        if (vc != null) {
            vc.onDestroy();
        }
    }

    public final void onPause() {
        DialogHeaderVc vc = this.viewController;
        if (vc != null) {
            vc.onPause();
        }
    }

    /**
     * Each component's callback is cleared before it is destroyed, so this controller stops
     * receiving its events. The attached view controller is not touched here.
     */
    public final void release() {
        this.infoComponent.setCallback(null);
        this.infoComponent.destroy();
        this.actionsComponent.setCallback(null);
        this.actionsComponent.destroy();
        this.editComponent.setCallback(null);
        this.editComponent.destroy();
    }

    /**
     * Only the info and actions components take a dialog id; the edit component is left unchanged.
     */
    public final void setDialogId(int dialogId) {
        // The dialog argument keeps its default value
        this.infoComponent.setDialog(dialogId);
        this.actionsComponent.setDialogId(dialogId);
    }

    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        this.infoComponent.onConfigurationChanged(newConfig);
        this.actionsComponent.onConfigurationChanged(newConfig);
        this.editComponent.onConfigurationChanged(newConfig);
    }

    public final void attachView(@NonNull View parent, @Nullable Bundle savedState) {
        // A new view controller is built on each attach. It is given the saved state and all three
        // components.
        this.viewController = new DialogHeaderVc(this.infoComponent, this.actionsComponent, this.editComponent, parent, savedState);
        // Restores the current screen without animation, so after reattaching in ACTIONS the
        // actions appear at once.
        this.applyScreen(false);
    }

    public final void detachView() {
        DialogHeaderVc vc = this.viewController;
        if (vc != null) {
            // The view controller is released before the field is cleared, so later applyScreen
            // calls skip it.
            vc.release();
        }

        this.viewController = null;
    }

    /**
     * Returns true when the back press was consumed. In ACTIONS the selection is cleared, which
     * also returns to INFO. In EDIT edit mode is left. In INFO it returns false so the caller
     * handles back.
     */
    public final boolean onBackPressed() {
        boolean res;
        switch (this.screen) {
            case ACTIONS:
                this.updateMessages(CollectionsKt.emptyList());
                res = true;
                break;
            case EDIT:
                this.exitEditMode();
                res = true;
                break;
            default:
                res = false;
        }

        return res;
    }

    public final void setInfoEnabled(boolean enabled) {
        this.infoComponent.setEnabled(enabled);
    }

    public final void setInfoLoading(boolean loading) {
        this.infoComponent.setLoading(loading);
    }

    public final void setActionsEnabled(boolean enabled) {
        this.actionsComponent.setEnabled(enabled);
    }

    public final void setActionsLoading(boolean loading) {
        this.actionsComponent.setLoading(loading);
    }

    public final void setActionsVisible(boolean visible) {
        this.actionsComponent.setVisible(visible);
    }

    public final void setInfoFlag(boolean flag) {
        this.infoComponent.setFlag(flag);
    }

    public final void setMembers(@NonNull List<Member> members, int totalMembers) {
        this.infoComponent.setMembers(members, totalMembers);
    }

    public final boolean isEditMode() {
        return this.screen == Screen.EDIT;
    }

    public final void setActionsDelegate(@NonNull DialogActionsUiDelegate delegate) {
        this.infoComponent.setDialogActionsDelegate(delegate);
    }

    public final void exitEditMode() {
        // The outer callback is told even if the screen was not EDIT; showInfo then does nothing
        // when INFO is already shown.
        this.callback.onEditModeExit();
        this.showInfo();
    }

    public final void showEdit() {
        // The guard keeps a repeated call from animating the same screen again.
        if (this.screen != Screen.EDIT) {
            this.screen = Screen.EDIT;
            this.applyScreen(true);
        }
    }

    /**
     * An empty list means the selection is gone. For example, passing two messages gives both to
     * the actions component and switches to ACTIONS, while passing an empty list calls
     * onSelectionCleared, even when already on INFO, and shows INFO.
     */
    public final void updateMessages(@NonNull List<? extends Msg> messages) {
        if (messages.isEmpty()) {
            this.callback.onSelectionCleared();
            this.showInfo();
        } else {
            this.actionsComponent.setSelectedMsgs(messages);
            this.showActions();
        }
    }

    public final void showActions() {
        if (this.screen != Screen.ACTIONS) {
            this.screen = Screen.ACTIONS;
            this.applyScreen(true);
        }
    }

    public final void showInfo() {
        if (this.screen != Screen.INFO) {
            this.screen = Screen.INFO;
            this.applyScreen(true);
        }
    }

    /**
     * animated is false only when called from attachView; every other switch is animated.
     */
    private final void applyScreen(boolean animated) {
        switch (this.screen) {
            case INFO:
                DialogHeaderVc vc = this.viewController;
                if (vc != null) {
                    vc.showInfo(animated);
                }
                break;
            case ACTIONS:
                vc = this.viewController;
                if (vc != null) {
                    vc.showActions(animated);
                }
                break;
            case EDIT:
                vc = this.viewController;
                if (vc != null) {
                    vc.showEdit(animated);
                }
        }
    }

    /**
     * Both cancelling and closing the actions clear the selection through updateMessages with an
     * empty list, which returns the header to INFO.
     */
    private final class ActionsCallback implements DialogHeaderActionsComponentCallback {
        @Override
        public void onMsgSelected(@NonNull Msg msg) {
            callback.onMsgSelected(msg);
        }

        @Override
        public void onMsgsForwarded(@NonNull List<? extends Msg> msgs) {
            // The navigator builds a forward from the selected messages and opens it through the
            // activity launcher.
            bridge.getNavigator().openForward(launcher, bridge.getNavigator().createForward(msgs));
        }

        @Override
        public void onActionsCancelled() {
            updateMessages(CollectionsKt.emptyList());
        }

        @Override
        public void onActionsClosed() {
            updateMessages(CollectionsKt.emptyList());
        }
    }

    private final class EditCallback implements DialogHeaderEditComponentCallback {
        @Override
        public void onEditDone() {
            exitEditMode();
        }
    }

    private final class InfoCallback implements DialogHeaderInfoComponentCallback {
        @Override
        public void onProfileClicked(long profileId) {
            // The long profile id is narrowed to int, so a value outside the int range wraps
            // around.
            bridge.getNavigator().openProfile(launcherContext, (int)profileId);
        }

        @Override
        public void onLinkClicked(@NonNull View view, int authorId, @NonNull String ref) {
            storiesBridge.openStories(launcherContext, view, authorId, ref);
        }

        @Override
        public void onMemberOpened(@NonNull Member member) {
            bridge.getUsersBridge().openProfile(launcherContext, member.getId());
        }

        @Override
        public void onMemberToggled(@NonNull Member member, boolean selected) {
            // Passes the constant source tag "im_header" together with the member id and the new
            // selection state.
            bridge.getMemberBridge().toggle(launcherContext, member.getId(), "im_header", selected);
        }

        @Override
        public void onDialogAction(@NonNull DialogExt dialog) {
            bridge.getNavigator().openDialogActions(launcherContext, dialog);
        }

        @Override
        public void onDialogFlagged(@NonNull DialogExt dialog) {
            bridge.getNavigator().openDialog(launcherContext, dialog);
        }

        @Override
        public void onDialogChanged(@NonNull DialogExt dialog) {
            callback.onDialogChanged(dialog);
        }

        @Override
        public void onMembersChanged(@NonNull DialogMembersListExt membersList) {
            callback.onMembersChanged(membersList);
        }

        @Override
        public void onMembersClicked(long dialogId) {
            // The dialog id is dropped; the outer callback gets no arguments.
            callback.onMembersClicked();
        }
    }

    /**
     * The three header states; exactly one is current at a time.
     */
    static enum Screen {
        INFO,
        ACTIONS,
        EDIT
    }
}
