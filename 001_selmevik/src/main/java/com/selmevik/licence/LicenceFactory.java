/*
 * Locates, reads, writes and checks the product's licence material: a signed licence file handled
 * by Serializer, an encrypted credentials file, and a cached licence-info file from the licence
 * server. All three live in per-OS default folders, and the licence file's path can also come from
 * a registry value. Callers share one lazily created instance from getInstance, which can also
 * attach an ExecutionContext and take the nuix.Licence from it; the fingerprint and details
 * derived from that licence are memoised until setNuixLicence resets them. getLicenceErrorMessage
 * prefers the deployed licence file, falls back to the cached info, and returns the first failed
 * check's text or null. Deploying a licence file deletes credentials and cached info, and
 * deploying credentials deletes the licence file, so only one licensing mode stays on disk.
 */
package com.selmevik.licence;

import com.google.gson.Gson;
import com.selmevik.licence.services.Credentials;
import com.selmevik.licence.services.LicenceInfo;
import com.selmevik.licence.services.NuixLicense;
import com.selmevik.licence.services.SerializerUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.nuix.Format;
import com.selmevik.utils.nuix.NuixLicenceUtils;
import com.selmevik.utils.security.Encryptor;
import com.selmevik.utils.server.license.ServerRestClient;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.GenericType;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBException;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LicenceFactory {
	private final static Logger LOGGER = LogManager.getLogger(LicenceFactory.class);
	/**
	 * Resource bundle "WorkflowText" supplying every user-facing error text returned by the
	 * getLicenceErrorMessage overloads.
	 */
	private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private static LicenceFactory instance = null;
	/**
	 * Ordered candidate folders; the order sets priority in both getLicenceLocation and
	 * getLocation, and the first folder that holds the file or can hold it wins.
	 */
	List<String> licenseDefaultPaths;
	public static final String LICENSE_FILENAME = "licence.bin";
	public static final String CREDENTIALS_FILENAME = "credentials";
	public static final String LICENSE_INFO_FILENAME = "licenseInfo";
	public static final String EVENTS_FOLDERNAME = "cache";
	private static final int PING_INTERVAL = 60 * 1000;
	/**
	 * Source for the fingerprint and the details text; getInstance fills it from a context only
	 * while it is still null.
	 */
	private nuix.Licence nuixLicence;
	/**
	 * Memoised fingerprint of nuixLicence; null means not computed yet, and setNuixLicence resets
	 * it.
	 */
	private String softwareSysId =null;
	/**
	 * Memoised licence details keyed by output format, so each format is built at most once per
	 * licence object.
	 */
	private Map<Format, String> softwareDetails = null;
	/**
	 * Last licence successfully parsed by readLicenceFromFile, overwritten on each successful
	 * read.
	 */
	private Licence licence = null;
	private SerializerUtils serializerUtils;
	private Encryptor encryptor;
	private ExecutionContext executionContext;

	/**
	 * Builds the folder search list: one folder under PROGRAMDATA on Windows; elsewhere the
	 * system-wide folder first, then the user's home folder, so a system-wide file takes priority
	 * when both exist.
	 */
	private LicenceFactory() {
		licenseDefaultPaths = new ArrayList<String>();
		if (System.getProperty("os.name").contains("Windows")) {
			licenseDefaultPaths.add(System.getenv("PROGRAMDATA") + "\\Rampiva\\Licence");
		} else {
			licenseDefaultPaths.add("/etc/selmevik");
			licenseDefaultPaths.add(System.getProperty("user.home") + "/.selmevik");
		}

		serializerUtils = new SerializerUtils();
		// Used both to decrypt the licence key read by getCredentials and to encrypt it in
		// setDeployedCredentials.
		encryptor = Encryptor.getDefaultEncryptor(true);
		softwareDetails = new HashMap<>();
	}

	/**
	 * Returns null when the credentials file is missing, is a directory or cannot be parsed. If
	 * only decryption fails, it returns the credentials with a null licence key, so a caller can
	 * tell that credentials exist but the key is unusable.
	 */
	public Credentials getCredentials() {
		String credentialsFileName = getLocation(CREDENTIALS_FILENAME);
		Credentials credentials = null;
		File credentialsFile = new File(credentialsFileName);
		if (!credentialsFile.exists() || credentialsFile.isDirectory()) {
			LOGGER.error("Credentials file " + credentialsFile + " does not exist");
		} else {
			try {
				credentials = serializerUtils.deserialize(Paths.get(credentialsFile.getAbsolutePath()),
						new GenericType<Credentials>() {
						});
				try {
					credentials.setLicenseKey(encryptor.decrypt(credentials.getLicenseKey()));
				} catch (Exception e) {
					LOGGER.error("Cannot decrypt credentials", e);
					credentials.setLicenseKey(null);
				}
			} catch (IOException e) {
				LOGGER.error("Cannot read credentials file " + credentialsFile, e);
				e.printStackTrace();
			}
		}
		return credentials;
	}

	public static LicenceFactory getInstance() {
		return LicenceFactory.getInstance(null);
	}

	/**
	 * Creates the shared instance on the first call. A non-null context replaces the stored one
	 * each time, but its licence object is adopted only if none is held yet, so one set earlier
	 * through setNuixLicence or an earlier context is kept.
	 */
	public static LicenceFactory getInstance(final ExecutionContext executionContext) {
		if (instance == null) {
			instance = new LicenceFactory();
		}
		if (executionContext != null) {
			instance.executionContext = executionContext;
			if (instance.nuixLicence == null && executionContext.nuixUtilities != null) {
				instance.nuixLicence = executionContext.nuixUtilities.getLicence();
			}
		}
		return instance;
	}
	public static void main(String[] args) {
	}

	private boolean sysIdFormatCorrect(String sysId) {
		String regex = "sysid[^\\n]*";
		Pattern p = Pattern.compile(regex);
		String hexSysId = Hex.encodeHexString(sysId.getBytes());
		Matcher m = p.matcher(sysId);
		return (m.matches());
	}

	/**
	 * Fails fast with false unless start date, end date, id, sysId and signature are all present.
	 * When signatureV2 exists it is verified instead of signature, and the same flag goes to
	 * toValidationString so the signed text matches that signature's version. Verification is
	 * SHA256withDSA from the SUN provider; any exception, such as bad hex or a malformed
	 * signature, is logged and yields false.
	 */
	public boolean isSignatureValid(Licence licence) {
		if (licence != null) {
			if (licence.startDate != null && licence.endDate != null && licence.id != null
					&& (licence.sysId != null || licence.sysId != null) && licence.signature != null) {
				try {
				    byte[] signatureToVerify;
				    if (licence.signatureV2 != null) {
	                    signatureToVerify = DatatypeConverter.parseHexBinary(licence.signatureV2);
				    } else {
                        signatureToVerify = DatatypeConverter.parseHexBinary(licence.signature);
				    }
					// publicKey
					String publicKeyString = "308203433082023506072a8648ce3804013082022802820101008f7935d9b9aae9bfabed887acf4951b6f32ec59e3baf3718e8eac4961f3efd3606e74351a9c4183339b809e7c2ae1c539ba7475b85d011adb8b47987754984695cac0e8f14b3360828a22ffa27110a3d62a993453409a0fe696c4658f84bdd20819c3709a01057b195adcd00233dba5484b6291f9d648ef883448677979cec04b434a6ac2e75e9985de23db0292fc1118c9ffa9d8181e7338db792b730d7b9e349592f68099872153915ea3d6b8b4653c633458f803b32a4c2e0f27290256e4e3f8a3b0838a1c450e4e18c1a29a37ddf5ea143de4b66ff04903ed5cf1623e158d487c608e97f211cd81dca23cb6e380765f822e342be484c05763939601cd667021d00baf696a68578f7dfdee7fa67c977c785ef32b233bae580c0bcd5695d0282010016a65c58204850704e7502a39757040d34da3a3478c154d4e4a5c02d242ee04f96e61e4bd0904abdac8f37eeb1e09f3182d23c9043cb642f88004160edf9ca09b32076a79c32a627f2473e91879ba2c4e744bd2081544cb55b802c368d1fa83ed489e94e0fa0688e32428a5c78c478c68d0527b71c9a3abb0b0be12c44689639e7d3ce74db101a65aa2b87f64c6826db3ec72f4b5599834bb4edb02f7c90e9a496d3a55d535bebfc45d4f619f63f3dedbb873925c2f224e07731296da887ec1e4748f87efb5fdeb75484316b2232dee553ddaf02112b0d1f02da30973224fe27aeda8b9d4b2922d9ba8be39ed9e103a63c52810bc688b7e2ed4316e1ef17dbde03820106000282010100804a0040cd1593a31ce9f581946f574d28f3a86b6b887d2db9d19ef8ba8b4b95020eb2dc928933f528d891a39b20b63141095527ece0fb8376fa5a82f0daa9932d1364d96903510e88f4cf252b1cf9cc57553d2a545d83aa30f09123385654c78a5817f3ed1830eb599fb7e8c2be8349ab6d8afb039f1bd1d88687bdc5d803c8fd17f2eab02a6f01963c20ffeeb199d7d54fabfe37ea076267070a32748831048cc04348ed2bd13f43dfae84efc1bfbed435d46f7f9edc47adf92d24c76a4c490fc7d09df0211e6bd86a1a70f65c5920f5c1546f7f049b07b611c6cdb208fda295791a4f7202f251c0aa60031e7eba2fb1bd203ec091f73da423c4effacc815f";
					byte[] publicKeyBytes = DatatypeConverter.parseHexBinary(publicKeyString);
					KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
					X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
					PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
					// signature
					byte[] inputData = licence.toValidationString(licence.signatureV2 != null).getBytes("UTF8");

					Signature dsa = Signature.getInstance("SHA256withDSA", "SUN");
					dsa.initVerify(publicKey);
					dsa.update(inputData, 0, inputData.length);
					return dsa.verify(signatureToVerify);
				} catch (Exception e) {
					LOGGER.error("Error encountered while attempting to verify licence signature.", e);
					return false;
				}
			}
		}
		return false;
	}
	/**
	 * LicenceInfo variant: only the signature must be present, and its validation string takes no
	 * version flag because there is a single signature field.
	 */
	public boolean isSignatureValid(LicenceInfo licenceInfo) {
        if (licenceInfo != null) {
            if (licenceInfo.getSignature() != null) {
                try {
                    byte[] signatureToVerify;
                    signatureToVerify = DatatypeConverter.parseHexBinary(licenceInfo.getSignature());
                    // publicKey
                    String publicKeyString = "308203433082023506072a8648ce3804013082022802820101008f7935d9b9aae9bfabed887acf4951b6f32ec59e3baf3718e8eac4961f3efd3606e74351a9c4183339b809e7c2ae1c539ba7475b85d011adb8b47987754984695cac0e8f14b3360828a22ffa27110a3d62a993453409a0fe696c4658f84bdd20819c3709a01057b195adcd00233dba5484b6291f9d648ef883448677979cec04b434a6ac2e75e9985de23db0292fc1118c9ffa9d8181e7338db792b730d7b9e349592f68099872153915ea3d6b8b4653c633458f803b32a4c2e0f27290256e4e3f8a3b0838a1c450e4e18c1a29a37ddf5ea143de4b66ff04903ed5cf1623e158d487c608e97f211cd81dca23cb6e380765f822e342be484c05763939601cd667021d00baf696a68578f7dfdee7fa67c977c785ef32b233bae580c0bcd5695d0282010016a65c58204850704e7502a39757040d34da3a3478c154d4e4a5c02d242ee04f96e61e4bd0904abdac8f37eeb1e09f3182d23c9043cb642f88004160edf9ca09b32076a79c32a627f2473e91879ba2c4e744bd2081544cb55b802c368d1fa83ed489e94e0fa0688e32428a5c78c478c68d0527b71c9a3abb0b0be12c44689639e7d3ce74db101a65aa2b87f64c6826db3ec72f4b5599834bb4edb02f7c90e9a496d3a55d535bebfc45d4f619f63f3dedbb873925c2f224e07731296da887ec1e4748f87efb5fdeb75484316b2232dee553ddaf02112b0d1f02da30973224fe27aeda8b9d4b2922d9ba8be39ed9e103a63c52810bc688b7e2ed4316e1ef17dbde03820106000282010100804a0040cd1593a31ce9f581946f574d28f3a86b6b887d2db9d19ef8ba8b4b95020eb2dc928933f528d891a39b20b63141095527ece0fb8376fa5a82f0daa9932d1364d96903510e88f4cf252b1cf9cc57553d2a545d83aa30f09123385654c78a5817f3ed1830eb599fb7e8c2be8349ab6d8afb039f1bd1d88687bdc5d803c8fd17f2eab02a6f01963c20ffeeb199d7d54fabfe37ea076267070a32748831048cc04348ed2bd13f43dfae84efc1bfbed435d46f7f9edc47adf92d24c76a4c490fc7d09df0211e6bd86a1a70f65c5920f5c1546f7f049b07b611c6cdb208fda295791a4f7202f251c0aa60031e7eba2fb1bd203ec091f73da423c4effacc815f";
                    byte[] publicKeyBytes = DatatypeConverter.parseHexBinary(publicKeyString);
                    KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
                    X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
                    PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
                    // signature
                    byte[] inputData = licenceInfo.toValidationString().getBytes("UTF8");
                   
                    Signature dsa = Signature.getInstance("SHA256withDSA", "SUN");
                    dsa.initVerify(publicKey);
                    dsa.update(inputData, 0, inputData.length);
                    return dsa.verify(signatureToVerify);
                } catch (Exception e) {
                    LOGGER.error("Error encountered while attempting to verify licence signature.", e);
                    return false;
                }
            }
        }
        return false;
    }

	public boolean isLicenceExpired(Licence licence) {
		return licence.endDate.compareTo(DateTime.now(DateTimeZone.UTC).toDate()) > 0;
	}
   /**
    * End date is epoch milliseconds; true once that instant is before now, so the expiry instant
    * itself still counts as valid.
    */
   public boolean isLicenceExpired(LicenceInfo licence) {
        return new Date(licence.getEndDate()).compareTo(DateTime.now(DateTimeZone.UTC).toDate()) < 0;
    }
   /**
    * A missing cache validity date counts as stale, so such info fails getLicenceErrorMessage at
    * the stale step once the earlier checks pass.
    */
   public boolean isLicenceStale(LicenceInfo licence) {
       if (licence.getCacheValidityDate()==null) {
           return true;
       } else {
           return new Date(licence.getCacheValidityDate()).compareTo(DateTime.now(DateTimeZone.UTC).toDate()) < 0;
       }
   }

	/**
	 * True while the start date is still in the future.
	 */
	public boolean isLicenceNotValidYet(Licence licence) {
		return licence.startDate.compareTo(DateTime.now(DateTimeZone.UTC).toDate()) > 0;
	}
	   /**
	    * Start date is epoch milliseconds, compared against the current instant.
	    */
	   public boolean isLicenceNotValidYet(LicenceInfo licence) {
	        return new Date(licence.getStartDate()).compareTo(DateTime.now(DateTimeZone.UTC).toDate()) > 0;
	    }

	/**
	 * Computed once from nuixLicence and reused on later calls until setNuixLicence clears it.
	 */
	public String getSoftwareSysId() {
		if(softwareSysId == null) {
			softwareSysId = NuixLicenceUtils.getLicenceFingerprint(nuixLicence);
			LOGGER.info("Software ID: " +softwareSysId);
		}
		return softwareSysId;
	}

	public String getSoftwareDetails() {
		return getSoftwareDetails(Format.TEXT);
	}

	/**
	 * Builds and stores the details only on the first request for a format; the log line prints
	 * the whole cache map, not just this entry.
	 */
	public String getSoftwareDetails(Format format) {
		if(softwareDetails.get(format) == null) {
			softwareDetails.put(format,NuixLicenceUtils.getLicenceDetails(nuixLicence, format));
			LOGGER.info("Software details: " +softwareDetails);
		}
		return softwareDetails.get(format);
	}

	/**
	 * Clearing both caches makes the next getSoftwareSysId and getSoftwareDetails calls recompute
	 * from the new licence.
	 */
	public void setNuixLicence(nuix.Licence nuixLicence) {
		this.nuixLicence = nuixLicence;
		softwareSysId = null;
		softwareDetails.clear();
	}

	public nuix.Licence getNuixLicence() {
		return nuixLicence;
	}

	/**
	 * A readable licence file takes precedence; cached licence info is used only when no licence
	 * file parses. An IOException reading the cached info means no licence was found. A null
	 * result means every check passed.
	 */
	public String getLicenceErrorMessage() {
		String errorMessage = null;
		Licence deployedLicense = getDeployedLicence();
		if(deployedLicense != null) {
			errorMessage = getLicenceErrorMessage(deployedLicense);
		} else {
			try {
				LicenceInfo deployedLicenceInfo = getDeployedLicenceInfo();
				errorMessage = getLicenceErrorMessage(deployedLicenceInfo);
			} catch (IOException e) {
				errorMessage = iu.getString("Licence.Error.NoLicenceFound");
			}
		}
		return errorMessage;
	}

    public String getLicenceErrorMessage(Licence licence) {
        return getLicenceErrorMessage(licence,true);
    }

	/**
	 * Passing a null expected id turns off the machine identifier check in the private overload.
	 */
	public String getLicenceErrorMessage(Licence licence, boolean enforceSysid) {
		String errorMessage;
		if(enforceSysid) {
			errorMessage = getLicenceErrorMessage(licence,getSoftwareSysId());
		} else {
		    errorMessage = getLicenceErrorMessage(licence,null);
		}
		return errorMessage;
	}

    /**
     * Checks run in a fixed order: presence, signature, enabled flag, workflow module, expiry,
     * staleness, start date. The first failure wins, so info that is both expired and stale
     * reports expiry, and the expiry text is formatted with the end date.
     */
    public String getLicenceErrorMessage(LicenceInfo licenceInfo) {
        String errorMessage = null;
        if (licenceInfo == null) {
            errorMessage = iu.getString("Licence.Error.NoLicenceFound");
        } else if (!isSignatureValid(licenceInfo)) {
            errorMessage = iu.getString("Licence.Error.InvalidSignature");
        } else if (!licenceInfo.getEnabled()) {
            errorMessage = iu.getString("Licence.Error.NotEnabled");
        } else if (!licenceInfo.getModules().contains(ModuleType.WORKFLOW)) {
            errorMessage = iu.getString("Licence.Error.InvalidProductWorkflow");
        }else if (isLicenceExpired(licenceInfo)) {
            errorMessage = iu.getFormattedString("Licence.Error.Expired", new Object[] { new Date(licenceInfo.getEndDate()) });
        }else if (isLicenceStale(licenceInfo)) {
            errorMessage = iu.getString("Licence.Error.Stale");
        }else if (isLicenceNotValidYet(licenceInfo)) {
            errorMessage = iu.getFormattedString("Licence.Error.NotValidYet", new Object[] { new Date(licenceInfo.getStartDate()) });
        }
        return errorMessage;
    }

	/**
	 * Shared check chain for licence files, returning the first failing message or null.
	 */
	private String getLicenceErrorMessage(Licence licence, String expectedSysId) {
		String errorMessage = null;
		DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

		if (licence == null) {
			errorMessage = iu.getString("Licence.Error.NoLicenceFound");
		} else if (!isSignatureValid(licence)) {
			errorMessage = iu.getString("Licence.Error.InvalidSignature");
		} else if (expectedSysId != null && !licence.sysId.contains(expectedSysId) && !licence.sysId.contains("*")) {
			errorMessage = iu.getString("Licence.Error.InvalidIdentifier");
		} else if (!licence.hasModuleType(ModuleType.WORKFLOW)) {
			errorMessage = iu.getString("Licence.Error.InvalidProductWorkflow");
		} else if (!isLicenceExpired(licence)) {
			errorMessage = iu.getFormattedString("Licence.Error.Expired", new Object[] { licence.endDate });
		} else if (isLicenceNotValidYet(licence)) {
			errorMessage = iu.getFormattedString("Licence.Error.NotValidYet", new Object[] { licence.startDate });
		} 

		return errorMessage;
	}

	/**
	 * Returns null for a missing path, a directory or a parse failure; a successful read is also
	 * stored in the licence field.
	 */
	public Licence readLicenceFromFile(File licenceFile) {
		if (!licenceFile.exists() || licenceFile.isDirectory()) {
			LOGGER.error("Licence file " + licenceFile + " does not exist");
		} else {
			try {
				licence = Serializer.deserializeLicence(licenceFile);
				return licence;
			} catch (JAXBException e) {
				LOGGER.error("Cannot read licence file " + licenceFile, e);
				e.printStackTrace();
			}
		}
		return null;
	}
	

	/**
	 * First tries the registry value under HKEY_LOCAL_MACHINE with both spellings, LicenceFile
	 * then LicenseFile, catching Throwable so errors from native registry access are absorbed as
	 * well. Then come three passes over the default folders: a folder already holding the file,
	 * the first folder that exists, then the first folder it tries to create. The result can name
	 * a file that does not exist yet, which setDeployedLicence relies on.
	 */
	public synchronized String getLicenceLocation() {
		String licenceFile = null;
		String registryKey = "SOFTWARE\\Selmevik\\Workflow for Nuix";
		WinReg.HKEY registryHive = null;
		try {
			// The hive is set before the first read so the fallback read of the second spelling
			// uses the same hive.
			registryHive = WinReg.HKEY_LOCAL_MACHINE;
			licenceFile = Advapi32Util.registryGetStringValue(registryHive, registryKey, "LicenceFile");
		} catch (Throwable e) {
			LOGGER.debug("Cannot read " + registryKey + " - LicenceFile");
			try {
				licenceFile = Advapi32Util.registryGetStringValue(registryHive, registryKey, "LicenseFile");
			} catch (Throwable e2) {
				LOGGER.debug("Cannot read " + registryKey + " - LicenseFile");
			}
		}

		if (licenceFile == null) {
			Iterator iterator = licenseDefaultPaths.iterator();
			while (iterator.hasNext()) {
				String currentPath = (String) iterator.next();
				String currentLicenceFile = currentPath + "/" + LICENSE_FILENAME;
				if (Files.exists(Paths.get(currentLicenceFile))) {
					licenceFile = currentLicenceFile;
					break;
				}
			}
		}

		if (licenceFile == null) {
			Iterator iterator = licenseDefaultPaths.iterator();
			while (iterator.hasNext()) {
				String currentPath = (String) iterator.next();
				if (Files.exists(Paths.get(currentPath))) {
					licenceFile = currentPath + "/" + LICENSE_FILENAME;
					break;
				}
			}
		}

		if (licenceFile == null) {
			Iterator iterator = licenseDefaultPaths.iterator();
			while (iterator.hasNext()) {
				String currentPath = (String) iterator.next();
				try {
					(new File(currentPath)).mkdirs();
					licenceFile = currentPath + "/" + LICENSE_FILENAME;
					break;
				} catch (Throwable e) {
					if (Files.exists(Paths.get(currentPath))) {
						licenceFile = currentPath + "/" + LICENSE_FILENAME;
						break;
					}
					LOGGER.debug("Cannot create directory " + currentPath);
				}
			}
		}
		LOGGER.debug("Licence file location: " + licenceFile);
		return licenceFile;
	}

	/**
	 * Same three-pass folder search as getLicenceLocation for any file name, without a registry
	 * lookup, used for the credentials and cached info files.
	 */
	public synchronized String getLocation(String fileName) {
		String filePath = null;

		if (filePath == null) {
			Iterator iterator = licenseDefaultPaths.iterator();
			while (iterator.hasNext()) {
				String currentPath = (String) iterator.next();
				String currentFile = currentPath + "/" + fileName;
				if (Files.exists(Paths.get(currentFile))) {
					filePath = currentFile;
					break;
				}
			}
		}

		if (filePath == null) {
			Iterator iterator = licenseDefaultPaths.iterator();
			while (iterator.hasNext()) {
				String currentPath = (String) iterator.next();
				if (Files.exists(Paths.get(currentPath))) {
					filePath = currentPath + "/" + fileName;
					break;
				}
			}
		}

		if (filePath == null) {
			Iterator iterator = licenseDefaultPaths.iterator();
			while (iterator.hasNext()) {
				String currentPath = (String) iterator.next();
				try {
					(new File(currentPath)).mkdirs();
					filePath = currentPath + "/" + fileName;
					break;
				} catch (Throwable e) {
					if (Files.exists(Paths.get(currentPath))) {
						filePath = currentPath + "/" + fileName;
						break;
					}
					LOGGER.debug("Cannot create directory " + currentPath);
				}
			}
		}
		LOGGER.debug("File location: " + filePath);
		return filePath;
	}

	/**
	 * Any exception, including a NullPointerException when no licence file can be read, is logged
	 * only as no licence detected.
	 */
	public void logLicense() {
		try {
			LOGGER.info("Licence file location: " + getLicenceLocation());
			LOGGER.info(getDeployedLicence().toString());
		} catch(Exception e) {
			LOGGER.info("No license detected");
		}
	}
	/**
	 * Null when the licence file at the resolved location is absent or unreadable.
	 */
	public Licence getDeployedLicence() {
		return readLicenceFromFile(new File(getLicenceLocation()));
	}

	   /**
	    * A missing or unreadable cached file surfaces as an IOException, which
	    * getLicenceErrorMessage treats as no licence found.
	    */
	   public LicenceInfo getDeployedLicenceInfo() throws IOException {
	        LicenceInfo deployedLicenceInfo = serializerUtils.deserialize(Paths.get(getLocation(LICENSE_INFO_FILENAME)),
	                new GenericType<LicenceInfo>() {
	                });
	        return deployedLicenceInfo;
	    }

	/**
	 * Creates the parent folder if needed and replaces any old file. Afterwards it removes
	 * credentials and cached server info so the licence-server mode is not used alongside this
	 * file.
	 */
	public void setDeployedLicence(Licence licence) throws IOException, JAXBException {
		File licenceFile = new File(this.getLicenceLocation());
		File licensePathFile = licenceFile.getParentFile();
		if (!licensePathFile.exists()) {
			licensePathFile.mkdirs();
		}
		if (licenceFile.exists()) {
			licenceFile.delete();
		}
		
		Serializer.serializeLicence(licence, licenceFile);	
		clearDeployedCredentials();
	}

	/**
	 * Only a clone gets the encrypted key, so the caller's object keeps its plain key. After
	 * writing, the licence file is removed so the credentials mode is the one left on disk.
	 */
	public void setDeployedCredentials(Credentials credentials) throws IOException, JAXBException {
		File credentialsFile = new File(getLocation(CREDENTIALS_FILENAME));
		File licensePathFile = credentialsFile.getParentFile();
		if (!licensePathFile.exists()) {
			licensePathFile.mkdirs();
		}
		if (credentialsFile.exists()) {
			credentialsFile.delete();
		}
		SerializerUtils serializerUtils = new SerializerUtils();
		final Credentials clonedCredentials = credentials.clone();
		clonedCredentials.setLicenseKey(encryptor.encrypt(credentials.getLicenseKey()));
		serializerUtils.serialize(clonedCredentials, Paths.get(credentialsFile.getAbsolutePath()));
		
		clearDeployedLicense();
	}
	
	/**
	 * Removes the licence file at the location getLicenceLocation resolves.
	 */
	private void clearDeployedLicense() {
		File licenceFile = new File(this.getLicenceLocation());
		if (licenceFile.exists()) {
			licenceFile.delete();
		}
	}
	/**
	 * Removes both the credentials file and the cached licence-info file, since the cached info
	 * belongs to the credentials mode.
	 */
	private void clearDeployedCredentials() {
		File credentialsFile = new File(getLocation(CREDENTIALS_FILENAME));
		if (credentialsFile.exists()) {
			credentialsFile.delete();
		}
		File licenseInfoFile = new File(getLocation(LICENSE_INFO_FILENAME));
		if (licenseInfoFile.exists()) {
			licenseInfoFile.delete();
		}		
	}

	/**
	 * A licence id of the form "server:ID" is split at the colon: the first part becomes an https
	 * base address and the second part the id. Only the first two parts are used, so "a:b:c" keeps
	 * only "a" and "b". An id without a colon goes to the constructor that takes no address.
	 */
	public LicenceInfo getServerLicenseInfo(Credentials credentials) throws IOException {
	    ServerRestClient updatedServerRestClient = null;

	    if (credentials.getLicenseId().contains(":")) {
	        String[] splits = credentials.getLicenseId().split(":");
	        updatedServerRestClient = new ServerRestClient("https://"+splits[0], splits[1], credentials.getLicenseKey(),
	                "",Options.getInstance().getDiagnosticLevel());	        
	    } else {
            updatedServerRestClient = new ServerRestClient(credentials.getLicenseId(), credentials.getLicenseKey(),
                    "",Options.getInstance().getDiagnosticLevel());
	        
	    }
	        // The client is closed only after the fetch returns; the fetched info is returned
	        // without signature or date checks, which getLicenceErrorMessage applies later.
	        LicenceInfo licenceInfo = updatedServerRestClient.getLicenseInfo();
            updatedServerRestClient.close();
	        return licenceInfo;
	}
	
    /**
     * Writes the info where getLocation resolves the licence-info file, replacing any earlier
     * cache.
     */
    public void cacheLicenseInfo(LicenceInfo licenceInfo) throws IOException {
        serializerUtils.serialize(licenceInfo, Paths.get(getLocation(LICENSE_INFO_FILENAME)));
    }
	
    /**
     * Builds a stable UUID without a random source. The high 64 bits are the first 8 bytes of "|"
     * plus the id padded with spaces, so id "AB12" gives "|AB12   ". The low 64 bits come from the
     * last 16 hex digits, that is 8 bytes, of signatureV2 if it is non-empty, or signature
     * otherwise. A signature shorter than 16 hex digits throws, which convert catches.
     */
    private String getIdFromLicence(Licence licence) {
        String uuidText = "|" + licence.id + "        ";
        uuidText = uuidText.substring(0, 8);
        ByteBuffer byteBuffer = ByteBuffer.wrap(uuidText.getBytes());
        long mostSigBits = byteBuffer.getLong();
        String signature;
        if (licence.signatureV2!=null && licence.signatureV2.length()!=0) {
            signature = licence.signatureV2;
        } else {
            signature = licence.signature;
        }
        byte [] bytes = DatatypeConverter.parseHexBinary(signature.substring(signature.length() - 16));
        byteBuffer = ByteBuffer.wrap(bytes);
        long leastSigBits = byteBuffer.getLong();
        UUID uuid = new UUID(mostSigBits, leastSigBits);
        return uuid.toString();
    }
    
    /**
     * If the licence embeds licence-info JSON, it is parsed with Gson, given the licence end date
     * as cache validity, and kept only if its own signature verifies. Otherwise an offline info is
     * built from the licence fields. Either way the signature is cleared before returning, so the
     * result never passes isSignatureValid(LicenceInfo) afterwards.
     */
    public LicenceInfo convert(Licence licence) {
        LicenceInfo licenceInfo = null;
        if (licence.licenseInfo!=null) {
            Gson gson = new Gson();
            licenceInfo = gson.fromJson(licence.licenseInfo, LicenceInfo.class);
            if (licenceInfo!=null) {
                licenceInfo.setCacheValidityDate(licence.endDate.getTime());
                if (!LicenceFactory.getInstance().isSignatureValid(licenceInfo)) {
                    licenceInfo = null;
                }
            }
        }
        if (licenceInfo==null) {
            licenceInfo = new LicenceInfo();               
            licenceInfo.setStartDate(licence.startDate.getTime());
            licenceInfo.setEndDate(licence.endDate.getTime());
            licenceInfo.setCacheValidityDate(licence.endDate.getTime());
            licenceInfo.setDescription("");
            licenceInfo.setOffline(true);
            String id =null;
            try {
                id = getIdFromLicence(licence);
            } catch (Exception e) {
                LOGGER.warn("Cannot get UUID from signature", e);
                // A random UUID keeps the converted info usable, but its id then differs on every
                // conversion.
                id = UUID.randomUUID().toString();
            }
            licenceInfo.setId(id);
            Set<ModuleType> moduleTypes = new HashSet<ModuleType>();
            com.selmevik.licence.services.WorkerClass workerClass = null;
            // Edition and worker class are overwritten per module, so the last module with a
            // mappable value wins; unmappable names are only logged.
            for(Module module:licence.getModules()) {
                try {
                    licenceInfo.setEdition(com.selmevik.licence.services.Edition.valueOf(module.getEdition().name()));
                } catch(IllegalArgumentException e) {
                    LOGGER.warn("Cannot get edition from " + module.getEdition(), e);
                }      
                moduleTypes.add(module.getModuleType());
                try {
                    workerClass = com.selmevik.licence.services.WorkerClass.valueOf(module.getWorkerClass().name());
                } catch(IllegalArgumentException e) {
                    LOGGER.warn("Cannot get worker class from " + module.getWorkerClass(), e);
                }                  
            }
            Set<NuixLicense> nuixLicenses = new HashSet<NuixLicense>();
            // Each licensed machine identifier becomes one entry carrying the shared worker class,
            // with worker count and description left unset.
            for(String sysId : licence.sysId) {
                NuixLicense nuixLicense = new NuixLicense() ;
                nuixLicense.setSysId(sysId);
                nuixLicense.setWorkerClass(workerClass);
                nuixLicense.setWorkerCount(null);
                nuixLicense.setDescription(null);
                nuixLicenses.add(nuixLicense );
            }
            licenceInfo.setNuixLicenses(nuixLicenses);
            licenceInfo.setModules(moduleTypes);
            licenceInfo.setEnabled(true);      
            // The licence id becomes the display name, while the info id is the UUID derived
            // above.
            licenceInfo.setName(licence.id);
            
        }
        licenceInfo.setSignature(null);
        return licenceInfo;
    }
	
}
