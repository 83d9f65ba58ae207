package com.selmevik.utils.nuix;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import nuix.Licence;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Describes the Nuix licence in use, to tell which installation a Selmevik licence is bound to.
 */
public class NuixLicenceUtils {
    private final static Logger LOGGER = LogManager.getLogger(NuixLicenceUtils.class);

    /**
     * The fingerprint depends on the licence's name and description only, so a change of worker
     * count keeps it. Null when there is no Nuix licence.
     */
    public static String getLicenceFingerprint(Licence licence) {
        if (licence == null) {
            return null;
        }
        return DigestUtils.sha256Hex(licence.getShortName() + "\n" + licence.getDescription());
    }

    /**
     * Name, description, workers and audit flag of the licence, as a JSON object or as one
     * "name: value" line each. Without a licence the JSON is an empty object and the text empty.
     */
    public static String getLicenceDetails(Licence licence, Format format) {
        Map<String, Object> details = new LinkedHashMap<>();
        if (licence != null) {
            try {
                details.put("shortName", licence.getShortName());
                details.put("description", licence.getDescription());
                details.put("workers", licence.getWorkers());
                details.put("audited", licence.isAudited());
            } catch (Exception e) {
                LOGGER.warn("Cannot read Nuix licence details", e);
            }
        }
        if (format == Format.JSON) {
            return new Gson().toJson(details);
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : details.entrySet()) {
            text.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        return text.toString();
    }
}
