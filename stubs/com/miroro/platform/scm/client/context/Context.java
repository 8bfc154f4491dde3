package com.miroro.platform.scm.client.context;

/**
 * Stand-in for the configuration-service client (no registry serves it): the scope a
 * configuration is asked for in (service, environment, cloud and scope path).
 */
public class Context {

	private String service;

	private String environment;

	private String cloud;

	private String scopePath;

	public Context() {
	}

	public Context(Context other) {
		this.service = other.service;
		this.environment = other.environment;
		this.cloud = other.cloud;
		this.scopePath = other.scopePath;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public String getCloud() {
		return cloud;
	}

	public void setCloud(String cloud) {
		this.cloud = cloud;
	}

	public String getScopePath() {
		return scopePath;
	}

	public void setScopePath(String scopePath) {
		this.scopePath = scopePath;
	}

	@Override
	public String toString() {
		return "Context [service=" + service + ", environment=" + environment + ", cloud=" + cloud
				+ ", scopePath=" + scopePath + "]";
	}
}
