package com.selmevik.workflowfornuix.execution.options.ocr;

import com.selmevik.utils.general.LocalizableEnumUtils;
import com.selmevik.workflowfornuix.nuix.Version;

/**
 * Qualities of OCR processing.
 */
public enum Quality {
    /**
     * Nuix version prior to v7.4: High quality <br>
     * Nuix version equal to or later than v7.4: Text Extraction: Accuracy
     */
    HIGH_QUALITY {
        // The first three constants depend on the version and the PDF flag; the others return a
        // fixed profile.
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            // Versions before 7.4 use the legacy name. For example, 7.3 or 6.2 gives
            // "high_quality", while 7.4 or 8.0 gives document_archiving_accuracy when the PDF is
            // updated and text_extraction_accuracy otherwise.
            if(nuixVersion.getMajor() < 7 || (nuixVersion.getMajor() == 7 && nuixVersion.getMinor() < 4)) return "high_quality";
            else if(updatePdfWithOcredText) return "document_archiving_accuracy";
            else return "text_extraction_accuracy";
        }
    },
    /**
     * Nuix version prior to v7.4: Mid-range <br>
     * Nuix version equal to or later than v7.4: Text Extraction: Speed
     */
    MID_RANGE {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            // From 7.4 on, MID_RANGE and FAST map to the same speed profiles; only older versions
            // tell them apart.
            if(nuixVersion.getMajor() < 7 || (nuixVersion.getMajor() == 7 && nuixVersion.getMinor() < 4)) return "mid_range";
            else if(updatePdfWithOcredText) return "document_archiving_speed";
            else return "text_extraction_speed";
        }
    },
    /**
     * Nuix version prior to v7.4: Fast <br>
     * Nuix version equal to or later than v7.4: Text Extraction: Speed
     */
    FAST {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            // Before 7.4 this gives "fast"; later versions give the same result as MID_RANGE.
            if(nuixVersion.getMajor() < 7 || (nuixVersion.getMajor() == 7 && nuixVersion.getMinor() < 4)) return "fast";
            else if(updatePdfWithOcredText) return "document_archiving_speed";
            else return "text_extraction_speed";
        }
    },
    /**
     * Document Archiving: Accuracy
     */
    DOC_ARCHIVING_ACCURACY {
        // Fixed profile; the version and the PDF flag are ignored.
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "document_archiving_accuracy";
        }
    },
    /**
     * Document Archiving: Speed
     */
    DOC_ARCHIVING_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "document_archiving_speed";
        }
    },
    /**
     * Book Archiving: Accuracy
     */
    BOOK_ARCHIVING_ACCURACY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "book_archiving_accuracy";
        }
    },
    /**
     * Book Archiving: Speed
     */
    BOOK_ARCHIVING_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "book_archiving_speed";
        }
    },
    /**
     * Document Conversion: Accuracy
     */
    DOC_CONVERSION_ACCURACY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "document_conversion_accuracy";
        }
    },
    /**
     * Document Conversion: Speed
     */
    DOC_CONVERSION_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "document_conversion_speed";
        }
    },
    /**
     * Text Extraction: Accuracy
     */
    TEXT_EXTRACTION_ACCURACY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "text_extraction_accuracy";
        }
    },
    /**
     * Text Extraction: Speed
     */
    TEXT_EXTRACTION_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "text_extraction_speed";
        }
    },
    /**
     * Field Level Recognition
     */
    FIELD_LEVEL_RECOGNITION {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "field_level_recognition";
        }
    };

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
    
    /**
     * nuixVersion must be non-null for HIGH_QUALITY, MID_RANGE and FAST, which read its major and
     * minor numbers.
     */
    public abstract String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText);
}
