/*
 * Talks to a licence server over JSON REST, sending licence queries, events and utilization
 * records with an ApiKey header built from the licence id and key. Both callApi overloads build
 * requests on one shared JAX-RS client, turn HTTP failures into IOException, and deserialize the
 * body into the requested generic type. Before utilization records are posted,
 * encryptSensitiveProperties rewrites names, locations and parameters according to the diagnostic
 * level: encrypted with KeyEncryptor, replaced by counters, or cleared. The client must be closed
 * when done.
 */
package com.selmevik.utils.server.license;

import com.selmevik.licence.services.EventInfo;
import com.selmevik.licence.services.LicenceInfo;
import com.selmevik.licence.services.Status;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.security.Encryptor;
import com.selmevik.utils.security.KeyEncryptor;
import com.selmevik.workflowfornuix.utilization.DataRepository;
import com.selmevik.workflowfornuix.utilization.DataSet;
import com.selmevik.workflowfornuix.utilization.DiagnosticLevel;
import com.selmevik.workflowfornuix.utilization.Engine;
import com.selmevik.workflowfornuix.utilization.ExecutionProfile;
import com.selmevik.workflowfornuix.utilization.Job;
import com.selmevik.workflowfornuix.utilization.Library;
import com.selmevik.workflowfornuix.utilization.Matter;
import com.selmevik.workflowfornuix.utilization.NuixCase;
import com.selmevik.workflowfornuix.utilization.NuixCaseStat;
import com.selmevik.workflowfornuix.utilization.Operation;
import com.selmevik.workflowfornuix.utilization.ResourcePool;
import com.selmevik.workflowfornuix.utilization.Server;
import com.selmevik.workflowfornuix.utilization.User;
import com.selmevik.workflowfornuix.utilization.UtilizationRecords;
import com.selmevik.workflowfornuix.utilization.Workflow;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ServerRestClient implements Closeable {

  private static final Logger LOGGER = LogManager.getLogger(ServerRestClient.class);

  /**
   * Transient, so Java serialization skips it; supplies the localized text for rejected
   * credentials.
   */
  protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

  /**
   * Created once in the constructor and reused for every request until close().
   */
  private Client client;

  /**
   * The same path serves GET for licence info and POST for events.
   */
  private final static String licenseInfoUri = "/server/license";

  private final static String utilizationUriPrefix = "/server/utilization/";

  /**
   * The system property, when set, takes precedence over both this default and any constructor
   * argument.
   */
  private String baseUri = System.getProperty("selmevik.licence.server", "https://api.vendor.example");

  private String licenseId;

  private String licenseKey;

  /**
   * Input to KeyEncryptor; a null value is replaced by an empty string on first use, and an empty
   * key means values are cleared rather than encrypted.
   */
  private String encryptionKey;

  /**
   * Decides whether utilization is sent at all and, if sent, whether sensitive values are
   * encrypted or cleared.
   */
  private DiagnosticLevel diagnosticLevel;

  public ServerRestClient(String baseUri, String id, String key, String encryptionKey, DiagnosticLevel diagnosticLevel) {
    this(id, key, encryptionKey, diagnosticLevel);

    // Runs after the delegated constructor so the argument replaces the field default, while the
    // system property still wins when present.
    this.baseUri = System.getProperty("selmevik.licence.server", baseUri);
  }

  public ServerRestClient(String id, String key, String encryptionKey, DiagnosticLevel diagnosticLevel) {
    this.diagnosticLevel = diagnosticLevel;
    this.encryptionKey = encryptionKey;

    licenseId = id;
    licenseKey = key;

    client = ClientBuilder.newClient();
  }

  /**
   * Takes effect on the next trackUtilizationRecords call.
   */
  public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
    this.diagnosticLevel = diagnosticLevel;
  }

  public void setEncryptionKey(String encryptionKey) {
    this.encryptionKey = encryptionKey;
  }

  /**
   * Sends requestData as a JSON body by POST or PUT and reads the reply as entityType. HTTP 403
   * becomes the localized invalid id-or-key message; any status other than 200, 201 or 202 becomes
   * an IOException carrying the status and raw body text. Every exception is caught below and
   * rethrown as IOException with only the original message.
   */
  public <ResponseType, RequestType> ResponseType callApi(String url, String method, RequestType requestData,
      GenericType<ResponseType> entityType) throws IOException {
    LOGGER.debug(method + " " + url);
    try {
      WebTarget webTarget = client.target(baseUri + url);
      Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON)
          .header("Authorization", "ApiKey " + licenseId + ":" + licenseKey);
      Response response;
      switch (method) {
      case "POST":
        response = invocationBuilder.post(Entity.json(requestData));
        break;
      case "PUT":
        response = invocationBuilder.put(Entity.json(requestData));
        break;
      default:
        // Thrown inside the try, so callers receive it as an IOException rather than this
        // unchecked exception.
        throw new NotImplementedException("Method " + method + " not implemented in server API with body");
      }

      // Checked before the general status test so a 403 gets the specific credentials message
      // instead of the raw body.
      if (response.getStatus() == 403) {
        throw new IOException(iu.getString("Licence.Format.InvalidIdOrKey"));
      }
      if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
        // Buffers the body in memory before reading it as text for the error message.
        response.bufferEntity();
        String stringResponse = response.readEntity(String.class);
        throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
      }

      // Deserializes into the type captured by the anonymous GenericType subclass the caller
      // passes, e.g. LicenceInfo for getLicenseInfo.
      ResponseType responseData = response.readEntity(entityType);
      return responseData;
    } catch (Exception e) {
      LOGGER.error("Cannot query License Services API, " + e.getMessage());
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Bodiless counterpart of the method above for GET and DELETE, with the same status rules; on
   * error it also logs the full URL and response text before throwing.
   */
  public <ResponseType, RequestType> ResponseType callApi(String url, String method, GenericType<ResponseType> entityType)
      throws IOException {
    LOGGER.debug(method + " " + url);
    try {
      WebTarget webTarget = client.target(baseUri + url);
      Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON)
          .header("Authorization", "ApiKey " + licenseId + ":" + licenseKey);
      Response response;
      switch (method) {
      case "GET":
        response = invocationBuilder.get();
        break;
      case "DELETE":
        response = invocationBuilder.delete();
        break;
      default:
        throw new NotImplementedException("Method " + method + " not implemented in server API without body");
      }

      if (response.getStatus() == 403) {
        throw new IOException(iu.getString("Licence.Format.InvalidIdOrKey"));
      }
      if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
        response.bufferEntity();
        String stringResponse = response.readEntity(String.class);

        LOGGER.error(baseUri + "/" + url + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
        throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
      }

      ResponseType responseData = response.readEntity(entityType);
      return responseData;
    } catch (Exception e) {
      LOGGER.error("Cannot query License Services API", e);
      throw new IOException(e.getMessage());
    }
  }

  public LicenceInfo getLicenseInfo() throws IOException {
    LicenceInfo response = callApi(licenseInfoUri, "GET", new GenericType<LicenceInfo>() {
    });
    return response;
  }

  /**
   * Posts the event to the licence path, the same URI that getLicenseInfo reads.
   */
  public Status trackEvent(final EventInfo event) throws IOException {
    Status response = callApi(licenseInfoUri, "POST", event, new GenericType<Status>() {
    });
    return response;
  }

  /**
   * Only ENHANCED and OPTIONAL levels send anything; for any other level an empty Status is
   * returned without a network call. Sensitive fields are rewritten on the object returned by
   * clone(), and that object is what gets posted.
   */
  public Status trackUtilizationRecords(UtilizationRecords utilizationRecords) throws IOException {
    if (diagnosticLevel.equals(DiagnosticLevel.ENHANCED) || diagnosticLevel.equals(DiagnosticLevel.OPTIONAL)) {
      UtilizationRecords encryptedUtilizationRecords = utilizationRecords.clone();

      encryptSensitiveProperties(encryptedUtilizationRecords);

      Status response = callApi(utilizationUriPrefix, "POST", encryptedUtilizationRecords, new GenericType<Status>() {
      });
      return response;
    } else {
      return new Status();
    }
  }

  /**
   * Rewrites sensitive string fields of each record group in place. A name, location or job
   * parameter is encrypted only when the level is OPTIONAL and the key is non-empty; otherwise,
   * including under ENHANCED, it is set to null. Groups whose list is null are skipped.
   */
  private void encryptSensitiveProperties(UtilizationRecords utilizationRecords) throws IOException {
    // A missing key is treated as empty, in which case sensitive values are cleared instead of encrypted
    if (encryptionKey == null) {
      // The field itself is overwritten, so the substitution persists for later calls until
      // setEncryptionKey is used.
      encryptionKey = "";
    }
    // Built once and reused for every field; with an empty key it is still constructed but never
    // called.
    Encryptor encryptor = new KeyEncryptor(encryptionKey);

    if (utilizationRecords.getClients() != null) {
      for (com.selmevik.workflowfornuix.utilization.Client client : utilizationRecords.getClients()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          client.setClientName(encryptor.encrypt(client.getClientName()));
        } else {
          client.setClientName(null);
        }
      }
    }

    if (utilizationRecords.getDataRepositories() != null) {
      for (DataRepository dataRepository : utilizationRecords.getDataRepositories()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          dataRepository.setDataRepositoryName(encryptor.encrypt(dataRepository.getDataRepositoryName()));
          dataRepository.setDataRepositoryLocation(encryptor.encrypt(dataRepository.getDataRepositoryLocation()));
        } else {
          dataRepository.setDataRepositoryName(null);
          dataRepository.setDataRepositoryLocation(null);
        }
      }
    }

    if (utilizationRecords.getDataSets() != null) {
      for (DataSet dataSet : utilizationRecords.getDataSets()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          dataSet.setDataSetName(encryptor.encrypt(dataSet.getDataSetName()));
        } else {
          dataSet.setDataSetName(null);
        }
      }
    }

    if (utilizationRecords.getEngines() != null) {
      for (Engine engine : utilizationRecords.getEngines()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          engine.setEngineName(encryptor.encrypt(engine.getEngineName()));
        } else {
          engine.setEngineName(null);
        }
      }
    }

    if (utilizationRecords.getExecutionProfiles() != null) {
      for (ExecutionProfile executionProfile : utilizationRecords.getExecutionProfiles()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          executionProfile.setExecutionProfileName(encryptor.encrypt(executionProfile.getExecutionProfileName()));
        } else {
          executionProfile.setExecutionProfileName(null);
        }
      }
    }

    if (utilizationRecords.getJobs() != null) {
      for (Job job : utilizationRecords.getJobs()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          job.setJobName(encryptor.encrypt(job.getJobName()));
          // Both parameter names and values are encrypted into a fresh map that replaces the
          // original.
          Map<String, String> parameters = job.getJobParameters();
          if (parameters != null) {
            Map<String, String> encryptedParameters = new HashMap<String, String>();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
              String encryptedName = encryptor.encrypt(entry.getKey());
              String encryptedValue = encryptor.encrypt(entry.getValue());
              encryptedParameters.put(encryptedName, encryptedValue);
            }
            job.setJobParameters(encryptedParameters);
          }
        } else {
          job.setJobName(null);
          // Parameters are dropped entirely, not just their values.
          job.setJobParameters(null);
        }
      }
    }

    if (utilizationRecords.getUsers() != null) {
      for (User user : utilizationRecords.getUsers()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          user.setUserName(encryptor.encrypt(user.getUserName()));
        } else {
          user.setUserName(null);
        }
      }
    }

    if (utilizationRecords.getLibraries() != null) {
      for (Library library : utilizationRecords.getLibraries()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          library.setLibraryName(encryptor.encrypt(library.getLibraryName()));
        } else {
          library.setLibraryName(null);
        }
      }
    }

    if (utilizationRecords.getMatters() != null) {
      for (Matter matter : utilizationRecords.getMatters()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          matter.setMatterName(encryptor.encrypt(matter.getMatterName()));
        } else {
          matter.setMatterName(null);
        }
      }
    }

    if (utilizationRecords.getNuixCases() != null) {
      for (NuixCase nuixCase : utilizationRecords.getNuixCases()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          nuixCase.setNuixCaseName(encryptor.encrypt(nuixCase.getNuixCaseName()));
          nuixCase.setNuixCaseLocation(encryptor.encrypt(nuixCase.getNuixCaseLocation()));
        } else {
          nuixCase.setNuixCaseName(null);
          nuixCase.setNuixCaseLocation(null);
        }
      }
    }

    if (utilizationRecords.getResourcePools() != null) {
      for (ResourcePool resourcePool : utilizationRecords.getResourcePools()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          resourcePool.setResourcePoolName(encryptor.encrypt(resourcePool.getResourcePoolName()));
        } else {
          resourcePool.setResourcePoolName(null);
        }
      }
    }

    if (utilizationRecords.getServers() != null) {
      for (Server server : utilizationRecords.getServers()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          server.setServerName(encryptor.encrypt(server.getServerName()));
        } else {
          server.setServerName(null);
        }
      }
    }

    if (utilizationRecords.getWorkflows() != null) {
      for (Workflow workflow : utilizationRecords.getWorkflows()) {
        if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
          workflow.setWorkflowName(encryptor.encrypt(workflow.getWorkflowName()));
        } else {
          workflow.setWorkflowName(null);
        }
      }
    }

    // Case statistics follow a different rule: when not encrypting, values are replaced by
    // per-type counters instead of being nulled.
    if (utilizationRecords.getOperations() != null) {
      for (Operation operation : utilizationRecords.getOperations()) {
        if (operation.getNuixCaseStats() != null && operation.getNuixCaseStats().size() > 0) {
          List<NuixCaseStat> nuixCaseStats = operation.getNuixCaseStats();
          // Counts restart for each operation, since the map is created per operation.
          Map<String, Long> metricCount = new HashMap<String, Long>();

          for (NuixCaseStat nuixCaseStat : nuixCaseStats) {
            // Month statistics are left exactly as they are under every level.
            if (nuixCaseStat.getMetricType().equals("Month"))
              continue;
            if (diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey.length() > 0) {
              nuixCaseStat.setMetricValue(encryptor.encrypt(nuixCaseStat.getMetricValue()));
            } else {
              Long count = metricCount.get(nuixCaseStat.getMetricType());
              if (count == null)
                count = 0L;
              count++;
              metricCount.put(nuixCaseStat.getMetricType(), count);
              // For metric types Custodian, Custodian, Tag in one operation this gives 'Custodian
              // 1', 'Custodian 2', 'Tag 1', hiding the values while keeping how many there were.
              nuixCaseStat.setMetricValue(nuixCaseStat.getMetricType() + " " + count);
            }
          }
        }
      }
    }
  }

  /**
   * Closing failures are logged, not thrown, so close() never raises from the client shutdown.
   */
  @Override
  public void close() throws IOException {
    if (client != null) {
      try {
        client.close();
      } catch (Exception e) {
        LOGGER.error("Cannot close client", e);
      }
    }
  }
}
