/*
 * Describes a bucket of media shown to the user, with an icon, a label, a kind and an element
 * count. The kind enum carries integer codes for storage, with 99 meaning mixed content.
 */
package com.bravilin.models.qliqconnect;

import android.graphics.drawable.Drawable;

public class MediaGroup {
    public Drawable groupImage;
    public String name;
    public MediaGroupType type;
    public int numberOfElements;

    public enum MediaGroupType {
        MediaGroupTypeUnknown (0),
        MediaGroupTypeImages (1),
        MediaGroupTypeVideo (2),
        MediaGroupTypeAudio (3),
        MediaGroupTypeDocument (4),

        MediaGroupTypeMixed (99);


        private final Integer value;

        MediaGroupType(int value) {
            this.value = value;
        }

        /**
         * Compares boxed Integer values with equals, so codes match by value. Null or an unlisted
         * code such as 5 maps to MediaGroupTypeUnknown.
         */
        public static MediaGroupType fromValue(Integer in) {
            if (null != in) {
                for (MediaGroupType val : MediaGroupType.values()) {
                    if (val.value.equals(in)) {
                        return val;
                    }
                }
            }
            return getDefault();
        }

        public int toValue() {
            return value;
        }

        public static MediaGroupType getDefault() {
            return MediaGroupTypeUnknown;
        }
    };

}
