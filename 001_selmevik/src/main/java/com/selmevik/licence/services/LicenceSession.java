/*
 * Tracks one usage session against a licence server through a ServerRestClient. On start it sends
 * a session-start event. A timer then ticks every minute to flush expired user activities, ping
 * the server and retry earlier failures, while callers report operations, jobs, cases, metrics and
 * per-user activity spans. Each async method starts its own thread. The synchronized tryTrack
 * methods serialize the actual server calls on the session object. Subclasses decide what happens
 * to failed submissions and how they are retried. The expected order is construct, startSchedule,
 * then close.
 */
package com.selmevik.licence.services;

import com.google.gson.Gson;
import com.selmevik.licence.LicenceFactory;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.TimerTask;
import com.selmevik.utils.nuix.Format;
import com.selmevik.utils.nuix.NuixLicenceUtils;
import com.selmevik.utils.server.license.ServerRestClient;
import com.selmevik.workflowfornuix.utilization.ActivityDetails;
import com.selmevik.workflowfornuix.utilization.ActivityType;
import com.selmevik.workflowfornuix.utilization.Client;
import com.selmevik.workflowfornuix.utilization.DiagnosticLevel;
import com.selmevik.workflowfornuix.utilization.Engine;
import com.selmevik.workflowfornuix.utilization.ExecutionProfile;
import com.selmevik.workflowfornuix.utilization.Job;
import com.selmevik.workflowfornuix.utilization.Key;
import com.selmevik.workflowfornuix.utilization.Library;
import com.selmevik.workflowfornuix.utilization.Matter;
import com.selmevik.workflowfornuix.utilization.NuixCase;
import com.selmevik.workflowfornuix.utilization.Operation;
import com.selmevik.workflowfornuix.utilization.ResourcePool;
import com.selmevik.workflowfornuix.utilization.Server;
import com.selmevik.workflowfornuix.utilization.User;
import com.selmevik.workflowfornuix.utilization.UtilizationRecords;
import com.selmevik.workflowfornuix.utilization.Workflow;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

import nuix.Licence;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/*
 * Sessions track the utilization of the components
 */
public abstract class LicenceSession implements TimerTask.Callback, Closeable {

    private static final transient Logger LOGGER = LogManager.getLogger(LicenceSession.class);

    private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * This is the timer period in milliseconds. Retries of earlier failed submissions run inside
     * the ping tick, so they also happen at most once per interval.
     */
    private static final int PING_INTERVAL = 60000; // 1 minute

    private String id;
    private LicenceInfo licenceInfo;
    private Licence nuixLicence;
    private Product product;
    private String productVersion;
    private String nuixVersion;
    private Timer timer;
    private TimerTask timerTask;
    private ServerRestClient serverRestClient;
    /**
     * These flags guard the lifecycle. startSchedule acts only once, and close acts only after a
     * start and only once. call() does no tracking work once closed is set.
     */
    private boolean closed = false;
    private boolean started = false;
    private Key key;
    private DiagnosticLevel diagnosticLevel;
     
    //User Activity Tracking
    private Map<String, ActivityDetails> userActivities;

    public LicenceSession(Credentials credentials, LicenceInfo licenceInfo, Licence nuixLicense, Product product,
            String productVersion, String nuixVersion, Key key, DiagnosticLevel diagnosticLevel) {
        this.licenceInfo = licenceInfo;
        this.nuixLicence = nuixLicense;
        // A random id is assigned once here and stamped on every start, ping, metrics and end
        // event, so the server can group them.
        this.id = UUID.randomUUID().toString();
        this.product = product;
        this.productVersion = productVersion;
        this.nuixVersion = nuixVersion;
        this.key=key;
        this.diagnosticLevel = diagnosticLevel;
        
        // The map holds at most one open activity per user id. Every access locks the map itself
        // rather than the session, so activity bookkeeping does not wait on server calls that hold
        // the session lock.
        userActivities = new HashMap<>();
        // Without credentials or a licence id, serverRestClient stays null. Every tracking call
        // then fails with NullPointerException and is passed to the failure handlers. key must be
        // non-null whenever a client is built.
        if(credentials!= null &&  credentials.getLicenseId() != null){
            if(credentials.getLicenseId().contains(":")){
                String[] splits = credentials.getLicenseId().split(":");
                this.serverRestClient = new ServerRestClient("https://"+splits[0], splits[1], credentials.getLicenseKey(), key.getSecret(), diagnosticLevel);
            } else {
                this.serverRestClient = new ServerRestClient(credentials.getLicenseId(), credentials.getLicenseKey(), key.getSecret(), diagnosticLevel);
            }
        }
    }
    
    /**
     * Tracks the activity of each user per matter.
     * A finished activity is sent when it expires or when the user's matter or activity type changes.
     */
    public void handleActivityEvent(String userId, String matterId, ActivityType activityType){
        LOGGER.debug("Activity:"+activityType+"\tuser:"+userId+"\tmatterId:"+matterId);

        // A candidate activity starting now is built before the lock is taken. It is stored only
        // if the user has no current activity or the current one has just ended.
        long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        ActivityDetails dummyActivity = new ActivityDetails();
        dummyActivity.setUserId(userId);
        dummyActivity.setStartEpoch(currentMillis);
        dummyActivity.setActivityType(activityType);
        dummyActivity.setMatterId(matterId);
        ActivityDetails finishedActivity = null;
        
        synchronized (userActivities){
            ActivityDetails activity = userActivities.get(userId);
            if(activity != null){
                // An expired activity is ended without refreshing its last epoch. Its span
                // therefore stops at the last event seen before it expired.
                if(activity.isExpired(currentMillis)){
                    finishedActivity = activity;
                    userActivities.remove(userId);
                    activity = null;
                } else {
                    // The last epoch is refreshed before the matter and type checks. An activity
                    // ended by a change of matter or type therefore has its span extended to this
                    // moment. The stored matterId must be non-null for the equals call.
                    activity.setLastEpoch(currentMillis);
                    if(activity.getMatterId().equals(matterId)){
                        //Still in the same matter
                        if(!activity.getActivityType().equals(activityType)){
                            //Just a change of activity
                            finishedActivity = activity;
                            userActivities.remove(userId);
                            activity = null;
                        }
                    } else {
                        //Change of matter
                        finishedActivity = activity;
                        userActivities.remove(userId);
                        activity = null;
                    }
                }
            }
            if(activity == null){
                //This is a new activity, perhaps a new user
                activity = dummyActivity;
                activity.setLastEpoch(currentMillis);
                userActivities.put(activity.getUserId(), activity);
                LOGGER.debug("START "+activity);
            }
        }
        // Only activities whose last epoch is after their start are sent. For example, an activity
        // with start 1000 and last 1000, which saw only its first event, is dropped. The send
        // happens after the map lock is released.
        if(finishedActivity !=null &&
                finishedActivity.getLastEpoch() > finishedActivity.getStartEpoch()){
            UtilizationRecords utilizationRecords = new UtilizationRecords();
            utilizationRecords.setId(UUID.randomUUID().toString());
            Set<ActivityDetails> activities = new HashSet<>();
            activities.add(finishedActivity);
            utilizationRecords.setActivities(activities);
            tryTrackUtilizationRecordsAsync(utilizationRecords);
        }
    }
    
    /**
     * Flushes the open activities of every user into one record, not just those of the given user.
     * The user, when non-null, is attached as the record's users set. Unlike handleActivityEvent,
     * no start-versus-last check filters the activities.
     */
    public void finishAllActivities(User user){
        LOGGER.debug("DEBUG: FinishAllActivities \tuser:"+user);
        UtilizationRecords utilizationRecords = null;
        synchronized (userActivities){
            if(userActivities.size()>0){
                utilizationRecords = new UtilizationRecords();
                utilizationRecords.setId(UUID.randomUUID().toString());
                Set<ActivityDetails> activities = new HashSet<>();
                activities.addAll(userActivities.values());
                userActivities.clear();
                utilizationRecords.setActivities(activities);
                if(user!=null){
                    Set<User> users = new HashSet<>();
                    users.add(user);
                    utilizationRecords.setUsers(users);
                }
            }
        }
        if(utilizationRecords!=null){
            tryTrackUtilizationRecordsAsync(utilizationRecords);
        }
    }
    
    /**
     * Keeps the client's encryption secret in step with the session key. key must be non-null
     * whenever a client exists.
     */
    public void setKey(Key key) {
        this.key = key;
        if (serverRestClient != null) {
            serverRestClient.setEncryptionKey(key.getSecret());
        }
    }

    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel=diagnosticLevel;
        if (serverRestClient != null) {
            serverRestClient.setDiagnosticLevel(diagnosticLevel);
        }
    }

    protected ServerRestClient getServerRestClient() {
        return serverRestClient;
    }

    /**
     * Wraps one item in a new UtilizationRecords with a random UUID id and sends it on its own
     * thread. The case and job-update methods below follow the same pattern.
     */
    public void tryTrackOperationUtilizationAsync(Operation operation) {
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        Set<Operation> operations = new HashSet<>();
        operations.add(operation);
        utilizationRecords.setOperations(operations);
        tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * The first record links the job's client, matter, library, workflow, user, server, engine,
     * resource pool and execution profile. A second record is then sent whose id is replaced by
     * the job's id.
     */
    public void tryTrackJobStartAsync(
            Client client,
            Matter matter,
            Library library,
            Workflow workflow,
            Server server,
            Engine engine,
            ResourcePool resourcePool,
            ExecutionProfile executionProfile,
            Job job, User user) {
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        Set<Client> clients = new HashSet<>();
        clients.add(client);
        utilizationRecords.setClients(clients);
        Set<Matter> matters = new HashSet<>();
        matters.add(matter);
        utilizationRecords.setMatters(matters);
        Set<Library> libraries = new HashSet<>();
        libraries.add(library);
        utilizationRecords.setLibraries(libraries);
        Set<Workflow> workflows = new HashSet<>();
        workflows.add(workflow);
        utilizationRecords.setWorkflows(workflows);
        Set<User> users = new HashSet<>();
        users.add(user);
        utilizationRecords.setUsers(users);
        Set<Server> servers= new HashSet<>();
        servers.add(server);
        utilizationRecords.setServers(servers);
        Set<Engine> engines= new HashSet<>();
        engines.add(engine);
        utilizationRecords.setEngines(engines);
        Set<ResourcePool> resourcePools= new HashSet<>();
        resourcePools.add(resourcePool);
        utilizationRecords.setResourcePools(resourcePools);
        Set<ExecutionProfile> executionProfiles = new HashSet<>();
        executionProfiles.add(executionProfile);
        utilizationRecords.setExecutionProfiles(executionProfiles);
        tryTrackUtilizationRecordsAsync(utilizationRecords);
        Set<Job> jobs = new HashSet<>();
        jobs.add(job);
        utilizationRecords.setJobs(jobs);

        utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        utilizationRecords.setId(job.getJobId());
        tryTrackUtilizationRecordsAsync(utilizationRecords);

    }

    public void tryTrackNuixCaseAsync(NuixCase nuixCase) {
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        Set<NuixCase> nuixCases = new HashSet<>();
        nuixCases.add(nuixCase);
        utilizationRecords.setNuixCases(nuixCases);
        tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    public void tryTrackJobUpdateAsync(Job job) {
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        Set<Job> jobs = new HashSet<>();
        jobs.add(job);
        utilizationRecords.setJobs(jobs);
        tryTrackUtilizationRecordsAsync(utilizationRecords);
    }
    

    /**
     * Each call starts a new thread with caching on, so a failure reaches
     * handleFailedUtilizationTracking. No thread pool is used, and these threads run their sends
     * one at a time on the session lock.
     */
    public void tryTrackUtilizationRecordsAsync(UtilizationRecords utilizationRecords) {
        (new Thread(() -> tryTrackUtilizationRecords(utilizationRecords, true))).start();
    }

    /**
     * Returns true only when the client call completes without an exception. A null client is
     * caught as NullPointerException and treated like an I/O failure. Other runtime exceptions
     * propagate to the caller or end the sending thread.
     */
    public synchronized boolean tryTrackUtilizationRecords(UtilizationRecords utilizationRecords, boolean cacheFailedSubmissions) {
        boolean success = false;
        try {
            serverRestClient.trackUtilizationRecords(utilizationRecords);
            success = true;
        } catch (IOException | NullPointerException e) {
            if (cacheFailedSubmissions) {
                handleFailedUtilizationTracking(utilizationRecords, e);
            }
        }
        return success;
    }

    /**
     * Only the first call has any effect. The start event is sent on its own thread. The timer
     * then runs call() immediately and every PING_INTERVAL milliseconds at a fixed rate.
     * Timer(String) creates a non-daemon thread, so it keeps the JVM alive until close cancels it.
     */
    public synchronized void startSchedule() {
        if (!started) {
            started = true;
            if (key != null) {
                LOGGER.info("Starting session with key " + key.getId());
            }
            tryTrackEventAsync(getSessionStartEvent());

            timerTask = new TimerTask(this);
            timer = new Timer("Licence Session Timer");
            timer.scheduleAtFixedRate(timerTask, 0, PING_INTERVAL);
        } else {
            LOGGER.warn("Cannot start already started session " + id);
        }
    }

    public LicenceInfo getLicenceInfo() {
        return licenceInfo;
    }

    public void tryTrackEventAsync(EventInfo eventInfo) {
        (new Thread(() -> tryTrackEvent(eventInfo, true))).start();
    }

    /**
     * This overload always caches failed submissions.
     */
    public synchronized boolean tryTrackEvent(EventInfo eventInfo) {
        return tryTrackEvent(eventInfo, true);
    }

    /**
     * Returns true only if trackEvent completes. The send goes through the overridable trackEvent,
     * and a failure is passed to handleFailedEventTracking only when the flag is set.
     */
    public synchronized boolean tryTrackEvent(EventInfo eventInfo, boolean cachedFailedSubmissions) {
        boolean success = false;
        try {
            trackEvent(eventInfo);
            success = true;
        } catch (IOException | NullPointerException e) {
            if (cachedFailedSubmissions) {
                handleFailedEventTracking(eventInfo, e);
            }
        }
        return success;
    }

    /**
     * Runs at the start of every timer tick, including ticks after the session is closed. It does
     * nothing by default.
     */
    protected void onBeforePing() {
    };

    protected synchronized void trackEvent(EventInfo eventInfo) throws IOException {
        serverRestClient.trackEvent(eventInfo);
    }

    protected abstract void handleFailedEventTracking(EventInfo eventInfo, Exception exception);

    protected abstract void handleFailedUtilizationTracking(UtilizationRecords utilizationRecords, Exception exception);

    /**
     * Called only on ticks whose ping reached the server. A true result makes call() send one
     * extra ping asynchronously.
     */
    protected abstract boolean retryTrackingPreviouslyFailedEvents();

    /**
     * The licence details are parsed from JSON into a Map, so they nest as an object in the event.
     * If parsing fails, the value from getSoftwareDetails() is stored under the same key instead.
     * product, diagnosticLevel and licenceInfo must be non-null.
     */
    public EventInfo getSessionStartEvent() {
        EventInfo eventInfo = new EventInfo();
        eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        eventInfo.setSessionId(id);
        eventInfo.setType(Type.SESSION_START);
        Map<String, Object> properties = new HashMap<>();
        try {
            Gson gson = new Gson();
            Map nuixLicenceDetails = (Map) gson.fromJson(LicenceFactory.getInstance().getSoftwareDetails(Format.JSON), Map.class);
            properties.put("nuixLicenseDetails", nuixLicenceDetails);
        } catch (Exception e) {
            LOGGER.warn("Cannot parse Nuix license details");
            properties.put("nuixLicenseDetails", LicenceFactory.getInstance().getSoftwareDetails());
        }

        properties.put("productName", product.name());
        properties.put("productVersion", productVersion);
        properties.put("nuixVersion", nuixVersion);
        properties.put("diagnosticLevel", diagnosticLevel.name());;

        // Reading the worker count or short name may throw. The exception's printable message is
        // then recorded, and any of the two values not yet read is left out.
        if (nuixLicence != null) {
            try {
                properties.put("nuixWorkersCount", nuixLicence.getWorkers());
                properties.put("nuixLicenseShortName", nuixLicence.getShortName());
            } catch (Exception e) {
                properties.put("nuixLicenseException", ExceptionUtils.getExceptionPrintableMessage(e));
            }
        }

        properties.put("nuixLicenseFingerprint", NuixLicenceUtils.getLicenceFingerprint(nuixLicence));
        properties.put("selmevikLicenseId", licenceInfo.getId());
        if (key != null) {
            properties.put("keyId", key.getId());
        }
        eventInfo.setProperties(properties);
        return eventInfo;
    }

    public void trackMetricsAsync(Activity activity, long volume) throws IOException {
        tryTrackEventAsync(getSessionMetrics(activity, volume));
    }

    /**
     * Each metrics event gets a fresh sub-session id, so several events within one session can be
     * told apart. The activity is stored as the object itself, not its name.
     */
    private EventInfo getSessionMetrics(Activity activity, long volume) {
        EventInfo eventInfo = new EventInfo();
        eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        eventInfo.setSessionId(id);
        eventInfo.setSubSessionId(UUID.randomUUID().toString());
        eventInfo.setType(Type.SESSION_METRICS);
        Map<String, Object> properties = new HashMap<>();
        properties.put("activity", activity);
        properties.put("volume", volume);
        eventInfo.setProperties(properties);
        return eventInfo;
    }

    /**
     * End and ping events carry only a date, a type and the session id.
     */
    public EventInfo getSessionEndEvent() {
        EventInfo eventInfo = new EventInfo();
        eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        eventInfo.setType(Type.SESSION_END);
        eventInfo.setSessionId(id);
        return eventInfo;
    }

    public EventInfo getPingEvent() {
        EventInfo eventInfo = new EventInfo();
        eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        eventInfo.setType(Type.SESSION_PING);
        eventInfo.setSessionId(id);
        return eventInfo;
    }
    
    /**
     * This method removes expired activities and returns them
     * @return the expired activities as utilization records, or null if there are none
     */
    private UtilizationRecords removeExpiredUserActivities() {
        HashSet<ActivityDetails> expiredActivities = new HashSet<>();
        // One timestamp is used for the whole scan. Entries are removed through the iterator,
        // which avoids a ConcurrentModificationException on the HashMap.
        long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        synchronized (userActivities){
            Iterator<Map.Entry<String, ActivityDetails>> it = userActivities.entrySet().iterator(); 
            while(it.hasNext()) {
                Map.Entry<String, ActivityDetails> entry = it.next();
                ActivityDetails activity = entry.getValue();
                if(activity.isExpired(currentMillis)){
                    expiredActivities.add(activity);
                    it.remove();
                }
            };
        }
        if(expiredActivities.size()>0){
            UtilizationRecords utilizationRecords = new UtilizationRecords();
            utilizationRecords.setId(UUID.randomUUID().toString());
            utilizationRecords.setActivities(expiredActivities);
            return utilizationRecords;
        }
        return null;
    }

    /**
     * On each tick, after the hook, an open session sends expired activities on a separate thread,
     * then pings synchronously on the timer thread. A successful ping is taken as the server being
     * reachable, and only then are cached failures retried. A failed ping is itself cached through
     * handleFailedEventTracking.
     */
    @Override
    public void call() {
        onBeforePing();
        if (!closed) {
            UtilizationRecords utilizationRecords = removeExpiredUserActivities();
            if(utilizationRecords != null){
                tryTrackUtilizationRecordsAsync(utilizationRecords);
            }
            boolean serverOnline = tryTrackEvent(getPingEvent());
            if (serverOnline && retryTrackingPreviouslyFailedEvents()) {
                tryTrackEventAsync(getPingEvent());
            }
        }
    }

    /**
     * The timer cancel is wrapped so that a failure there is only logged and the client is still
     * released. Once serverRestClient is null, later tracking calls fail with NullPointerException
     * and go to the failure handlers.
     */
    @Override
    public synchronized void close() {
        if (started) {
            if (!closed) {
                closed = true;
                tryTrackEventAsync(getSessionEndEvent());
                try {
                    timer.cancel();
                } catch (Throwable t) {
                    LOGGER.warn("Cannot stop license session timer", t);
                }
                serverRestClient = null;
            } else {
                LOGGER.warn("Cannot close already closed session " + id);
            }
        } else {
            LOGGER.warn("Cannot close not started session " + id);
        }
    }

    public String getId() {
        return id;
    }
    
    public Key getKey(){
        return key;
    }
}
