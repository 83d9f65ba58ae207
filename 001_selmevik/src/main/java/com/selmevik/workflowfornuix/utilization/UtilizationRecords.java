/*
 * Carries one batch as an id plus one Set per kind of record, each stored exactly as the setter
 * received it. The getters hand back those same sets, so changes made through them reach the
 * batch. clone makes an independent copy, and toString shows the id alone. Duplicates within a set
 * are decided by each element type's equals and hashCode; for User, Server, ResourcePool and
 * Workflow these compare the id field only.
 */
package com.selmevik.workflowfornuix.utilization;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Set;

/**
 * One batch of utilization records sent to the licence server under one id. Sets left null are
 * not part of the batch.
 */
public class UtilizationRecords implements Serializable {

	private String id;
	/**
	 * Each set field is kept as given, with no copy, empty default or null check, so a getter can
	 * return null for a kind of record that was never set.
	 */
	private Set<ActivityDetails> activities;
	private Set<Client> clients;
	private Set<Matter> matters;
	private Set<Library> libraries;
	private Set<Workflow> workflows;
	/**
	 * A User whose userId is null makes hashCode throw, so it cannot be put into a HashSet here;
	 * the same holds for the other id-keyed types.
	 */
	private Set<User> users;
	private Set<Server> servers;
	private Set<Engine> engines;
	private Set<ResourcePool> resourcePools;
	private Set<ExecutionProfile> executionProfiles;
	private Set<Job> jobs;
	private Set<NuixCase> nuixCases;
	private Set<DataRepository> dataRepositories;
	private Set<DataSet> dataSets;
	private Set<Operation> operations;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Set<ActivityDetails> getActivities() {
		return activities;
	}
	public void setActivities(Set<ActivityDetails> activities) {
		this.activities = activities;
	}
	public Set<Client> getClients() {
		return clients;
	}
	public void setClients(Set<Client> clients) {
		this.clients = clients;
	}
	public Set<Matter> getMatters() {
		return matters;
	}
	public void setMatters(Set<Matter> matters) {
		this.matters = matters;
	}
	public Set<Library> getLibraries() {
		return libraries;
	}
	public void setLibraries(Set<Library> libraries) {
		this.libraries = libraries;
	}
	public Set<Workflow> getWorkflows() {
		return workflows;
	}
	public void setWorkflows(Set<Workflow> workflows) {
		this.workflows = workflows;
	}
	public Set<User> getUsers() {
		return users;
	}
	public void setUsers(Set<User> users) {
		this.users = users;
	}
	public Set<Server> getServers() {
		return servers;
	}
	public void setServers(Set<Server> servers) {
		this.servers = servers;
	}
	public Set<Engine> getEngines() {
		return engines;
	}
	public void setEngines(Set<Engine> engines) {
		this.engines = engines;
	}
	public Set<ResourcePool> getResourcePools() {
		return resourcePools;
	}
	public void setResourcePools(Set<ResourcePool> resourcePools) {
		this.resourcePools = resourcePools;
	}
	public Set<ExecutionProfile> getExecutionProfiles() {
		return executionProfiles;
	}
	public void setExecutionProfiles(Set<ExecutionProfile> executionProfiles) {
		this.executionProfiles = executionProfiles;
	}
	public Set<Job> getJobs() {
		return jobs;
	}
	public void setJobs(Set<Job> jobs) {
		this.jobs = jobs;
	}
	public Set<NuixCase> getNuixCases() {
		return nuixCases;
	}
	public void setNuixCases(Set<NuixCase> nuixCases) {
		this.nuixCases = nuixCases;
	}
	public Set<DataRepository> getDataRepositories() {
		return dataRepositories;
	}
	public void setDataRepositories(Set<DataRepository> dataRepositories) {
		this.dataRepositories = dataRepositories;
	}
	public Set<DataSet> getDataSets() {
		return dataSets;
	}
	public void setDataSets(Set<DataSet> dataSets) {
		this.dataSets = dataSets;
	}
	public Set<Operation> getOperations() {
		return operations;
	}
	public void setOperations(Set<Operation> operations) {
		this.operations = operations;
	}
	
	/**
	 * Deep copy made through the same JSON form the records are cached in, so changing the copy's
	 * records leaves these untouched.
	 */
	@Override
	public UtilizationRecords clone() {
		// Gson reads fields by reflection, not through the getters. By default it leaves null sets
		// out of the JSON, so they come back null in the copy.
		Gson gson = new Gson();
		// Gson fills each set with a new Set instance of its own choosing, so the copy's set type
		// may differ from the original's. Elements are rebuilt field by field and added again,
		// which runs their hashCode, so an element with a null id makes the copy fail.
		return gson.fromJson(gson.toJson(this), UtilizationRecords.class);
	}
	
	@Override
	public String toString() {
		// Only the id is printed, so logging a batch never prints its records or their @Sensitive
		// fields.
		return "UtilizationRecords " + id;
	}

}
