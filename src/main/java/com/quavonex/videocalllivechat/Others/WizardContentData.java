/*
 * Binds enum constants to drawable resource ids. WizardContents covers the like icon and eight
 * numbered icons, and ThumbContents covers eight thumbnails. Callers read an id through
 * getDrawableId.
 */
package com.quavonex.videocalllivechat.Others;

import com.quavonex.videocalllivechat.R;

public class WizardContentData {
    public enum WizardContents {
        like(R.drawable.wizard_like),
        wizard1(R.drawable.wizard_icon1),
        wizard2(R.drawable.wizard_icon2),
        wizard3(R.drawable.wizard_icon3),
        wizard4(R.drawable.wizard_icon4),
        wizard5(R.drawable.wizard_icon5),
        wizard6(R.drawable.wizard_icon6),
        wizard7(R.drawable.wizard_icon7),
        wizard8(R.drawable.wizard_icon8);

        /**
         * Resource id fixed per constant at declaration.
         */
        private int id;

        WizardContents(int id) {
            this.id = id;
        }

        public int getDrawableId() {
            return id;
        }
    }

    public enum ThumbContents {
        wizardThumb1(R.drawable.wizard_icon_thumb1),
        wizardThumb2(R.drawable.wizard_icon_thumb2),
        wizardThumb3(R.drawable.wizard_icon_thumb3),
        wizardThumb4(R.drawable.wizard_icon_thumb4),
        wizardThumb5(R.drawable.wizard_icon_thumb5),
        wizardThumb6(R.drawable.wizard_icon_thumb6),
        wizardThumb7(R.drawable.wizard_icon_thumb7),
        wizardThumb8(R.drawable.wizard_icon_thumb8);

        private int id;

        ThumbContents(int id) {
            this.id = id;
        }

        public int getDrawableId() {
            return id;
        }

        /**
         * Does not depend on which constant it is called on; it only compares the argument against
         * constant names. Matching is exact and case-sensitive, giving 1 to 8 by thumbnail number
         * and 0 otherwise. For example, "wizardThumb3" returns 3, one more than its ordinal. A
         * null argument throws NullPointerException from equals.
         */
        public int getPosition(String wizard) {
            if (wizard.equals(wizardThumb1.name())) {
                return 1;
            } else if (wizard.equals(wizardThumb2.name())) {
                return 2;
            } else if (wizard.equals(wizardThumb3.name())) {
                return 3;
            } else if (wizard.equals(wizardThumb4.name())) {
                return 4;
            } else if (wizard.equals(wizardThumb5.name())) {
                return 5;
            } else if (wizard.equals(wizardThumb6.name())) {
                return 6;
            } else if (wizard.equals(wizardThumb7.name())) {
                return 7;
            } else if (wizard.equals(wizardThumb8.name())) {
                return 8;
            } else {
                return 0;
            }
        }
    }
}
