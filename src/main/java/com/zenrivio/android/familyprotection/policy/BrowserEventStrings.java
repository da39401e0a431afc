package com.zenrivio.android.familyprotection.policy;

import java.util.ArrayList;

public class BrowserEventStrings {

	private ArrayList items = new ArrayList();
	
	private String browserActivity = "com.android.browser/.BrowserActivity";
	private String uninstallerActivity = "com.android.packageinstaller/.UninstallerActivity";
	private String browsableCategory = "cat=[android.intent.category.BROWSABLE]";
	private String viewAction = "act=android.intent.action.VIEW";
	private String dataPrefix = "dat=";
	private String deleteAction = "act=android.intent.action.DELETE";
	private String searchIntent = "Intent;action=android.intent.action.SEARCH";
	private String queryPrefix = "S.query=";
	private String launcherCategory = "cat=[android.intent.category.LAUNCHER]";
	private String mainAction = "act=android.intent.action.MAIN";
	private String startProcess = "Start proc";
	private String displayedPrefix = "Displayed ";
	private String startingActivity = "Starting activity: Intent";
	private String settingsActivity = "com.android.settings/.Settings";
	private String settingsAction = "act=android.settings.SETTINGS";
	private String ignorePermission = "Ignoring unknown permission";
	private String menuItemSelected ="menu_item_selected";
	private String amResumeActivity = "am_resume_activity";
	private String amCreateActivity = "am_create_activity";
	private String amRestartActivity = "am_restart_activity";
	private String amProcStart = "am_proc_start";
	private String amNewIntent = "am_new_intent";
	private String browserPageLoaded = "browser_page_loaded";
	private String appDetailsAction = "act=android.settings.APPLICATION_DETAILS_SETTINGS";
	
	private String incognitoBeforeUnload = "incognito-beforeunload";
	private String incognitoLoading = "incognito-loading";
	private String incognitoWebFrame = "WebFrame::loadStarted (1) browser:incognito";
	private String openNewIncognitoTab = "openNewIncognitoTab";
	private String createIncognitoNewTab = "createIncognitoNewTab";
	private String webcore = "webcore";
	private String uninstallProgressActivity = "com.android.packageinstaller/.UninstallAppProgress";


	
	public String getIncognitoWebFrame() {
		return incognitoWebFrame;
	}

	public String getOpenNewIncognitoTab() {
		return openNewIncognitoTab;
	}

	public String getCreateIncognitoNewTab() {
		return createIncognitoNewTab;
	}

	public ArrayList getItems() {
		return this.items;
	} 
	
	public void setItems(ArrayList items) {
		this.items = items;

	}

	public void setBrowserActivity(String str) {
		browserActivity = str;
	}

	public String getBrowserActivity() {
		return browserActivity;
	}
	
	public void setUninstallerActivity(String str) {
		uninstallerActivity = str;
	}

	public String getUninstallerActivity() {
		return uninstallerActivity;
	}
	
	public void setBrowsableCategory(String str) {
		browsableCategory = str;
	}

	public String getBrowsableCategory() {
		return browsableCategory;
	}
	
	public void setViewAction(String str) {
		viewAction = str;
	}
	
	public String getViewAction() {
		return viewAction;
	}
	
	public void setDataPrefix(String str) {
		dataPrefix = str;
	}
	
	public String getDataPrefix() {
		return dataPrefix;
	}
	
	public void setDeleteAction(String str) {
		deleteAction = str;
	}
	
	public String getDeleteAction() {
		return deleteAction;
	}
	
	public void setSearchIntent(String str) {
		searchIntent = str;
	}
	
	public String getSearchIntent() {
		return searchIntent;
	}
	
	public void setQueryPrefix(String str) {
		queryPrefix = str;
	}
	
	public String getQueryPrefix() {
		return queryPrefix;
	}
	
	public void setLauncherCategory(String str) {
		launcherCategory = str;
	}
	
	public String getLauncherCategory() {
		return launcherCategory;
	}
	
	public void setMainAction(String str) {
		mainAction = str;
	}
	
	public String getMainAction() {
		return mainAction;
	}
	
	public void setStartProcess(String str) {
		startProcess = str;
	}
	
	public String getStartProcess() {
		return startProcess;
	}
	
	public void setStartingActivity(String str) {
		startingActivity = str;
	}
	
	public String getDisplayedPrefix() {
		return displayedPrefix;
	}
	
	public void setSettingsActivity(String str) {
		settingsActivity = str;
	}
	
	public String getStartingActivity() {
		return startingActivity;
	}
	
	public void setSettingsAction(String str) {
		settingsAction = str;
	}
	
	public String getSettingsActivity() {
		return settingsActivity;
	}
	
	public void setIgnorePermission(String str) {
		ignorePermission = str;
	}
	
	public String getSettingsAction() {
		return settingsAction;
	}
	
	public void setAppDetailsAction(String str) {
		appDetailsAction = str;
	}
	
	public String getIgnorePermission() {
		return ignorePermission;
	}
	
	
	public String getMenuItemSelected() {
		return menuItemSelected;
	}
	
	public String getAmResumeActivity() {
		return amResumeActivity;
	}
	
	public String getAmCreateActivity(){
		return amCreateActivity;
	}
	
	public String getAmNewIntent(){
		return amNewIntent;
	}

	public String getAmProcStart(){
		return amProcStart;
	}
	
	public String getAmRestartActivity(){
		return amRestartActivity;
	}
	
	public String getBrowserPageLoaded(){
		return browserPageLoaded;
	}
	
	public String getIncognitoBeforeUnload(){
		return incognitoBeforeUnload;
	}
	
	public String getIncognitoLoading(){
		return incognitoLoading;
	}
	
}
