/*
 * Wraps a good as a parcelable attachment. A static source, starting as wall, is shared by all
 * instances and can be read and set process-wide.
 */
package com.vtosters.lite.attachments;

import android.os.Parcel;

import com.vk.dto.common.Attachment;
import com.vk.dto.common.Good;
import com.vtosters.lite.fragments.market.GoodFragment;

/** A good attached to a post. The source tells the good screen where goods are opened from now. */
public class MarketAttachment extends Attachment {

    /**
     * Static, so setSource changes the value every later caller of getSource sees, not the value
     * of one attachment.
     */
    private static GoodFragment.Builder.Source source = GoodFragment.Builder.Source.wall;

    public final Good good;

    public MarketAttachment(Good good) {
        this.good = good;
    }

    public static GoodFragment.Builder.Source getSource() {
        return source;
    }

    public static void setSource(GoodFragment.Builder.Source source) {
        MarketAttachment.source = source;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the good is written, matching the single read in createFromParcel.
        dest.writeParcelable(good, flags);
    }

    public static final Creator<MarketAttachment> CREATOR = new Creator<MarketAttachment>() {
        @Override
        public MarketAttachment createFromParcel(Parcel in) {
            // The Good class's loader lets the parcel find that class when unparcelling.
            return new MarketAttachment(in.readParcelable(Good.class.getClassLoader()));
        }

        @Override
        public MarketAttachment[] newArray(int size) {
            return new MarketAttachment[size];
        }
    };
}
