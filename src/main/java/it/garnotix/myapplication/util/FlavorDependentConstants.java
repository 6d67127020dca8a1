package it.garnotix.myapplication.util;

public class FlavorDependentConstants {

	public static final String SOURCE_FLAVOR = "speak";

	/**
	 * Built from the flavor; here it is "it.garnotix.selfblue2.speak".
	 */
	public static final String APP_NAMESPACE = "it.garnotix.selfblue2." + SOURCE_FLAVOR;

}
