package com.selmevik.workflowfornuix.execution.options.ocr;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Options for how to compensate for the rotation of text in images for OCR
 * processing.
 */
public enum Rotation {
    /**
     * Rotation compensation is determined automatically.
     */
    AUTO {
        @Override
        public String toNuixString() {
            return "auto";
        }
    },
    /**
     * No compensation for rotation of text in images.
     */
    NO_ROTATION {
        @Override
        public String toNuixString() {
            return "no_rotation";
        }
    },
    /**
     * Page images are rotated left before conversion to text.
     */
    LEFT {
        @Override
        public String toNuixString() {
            return "left";
        }
    },
    /**
     * Page images are rotated right before conversion to text.
     */
    RIGHT {
        @Override
        public String toNuixString() {
            return "right";
        }
    },
    /**
     * Page images are rotated upside-down before conversion to text.
     */
    UPSIDE_DOWN {
        @Override
        public String toNuixString() {
            return "upside_down";
        }
    };

    /**
     * Display text only; toNuixString gives the value passed on for OCR.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Returns the lower-case form of the constant name, for example UPSIDE_DOWN gives
     * "upside_down".
     */
    public abstract String toNuixString();
}
