/*
 * Holds a tester's model, version and build strings, set once in the constructor and then only
 * read through getters.
 */
package com.nordatra.ipctester.base.domain;

/**
 * 测试仪的型号、版本和编译信息
 */
public class Testor {

	private String model;
	private String version;
	private String build;

	public Testor(String model, String version, String build) {
		this.model = model;
		this.version = version;
		this.build = build;
	}

	public String getModel() {
		return model;
	}

	public String getVersion() {
		return version;
	}

	public String getBuild() {
		return build;
	}
}
