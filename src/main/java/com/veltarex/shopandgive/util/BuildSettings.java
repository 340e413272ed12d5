/*
 * Loads one named set of service and web URLs from the asset build_config.xml and keeps it in a
 * lazily created shared instance. Each config element carries a name attribute. The constructor
 * picks "Live" unless Constants.TEST is set and CacheStore holds a saved name, then copies that
 * element's child values into fields and writes the chosen name back to CacheStore. Calling
 * initBuildSettings stores a new name and drops the instance, so the next getBuildSettings call
 * rebuilds from that name.
 */
package com.veltarex.shopandgive.util;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BuildSettings {
	/**
	 * Null until the first getBuildSettings call, and null again after initBuildSettings.
	 */
	private static BuildSettings instance = null;

	private String serviceEndpoint;
	private String forgottenPasswordUrl;
	private String manageCausesUrl;
	private String registerCauseUrl;
	private String feedbackUrl;
	private String missingDonationUrl;
	private String websiteUrl;
    private String helpUrl;
    private String shareUrl;
	private boolean initialised;
	private String settingName;

	protected BuildSettings(Context context) {
		try {
			Document doc = Util.loadAssetDocument(context, "build_config.xml");
			Element root = doc.getDocumentElement();
			NodeList configs = root.getElementsByTagName("config");

			// A stored name overrides "Live" only when Constants.TEST is true; otherwise any saved
			// name is ignored and then overwritten with "Live" below.
			String defaultSetting = "Live";
			if (Constants.TEST) {
				String configName = CacheStore.getBuildSettingName(context);
				if (configName != null) {
					defaultSetting = configName;
				}
			}
			this.settingName = defaultSetting;

			this.setup(defaultSetting, configs);
			CacheStore.setBuildSettingName(context, defaultSetting);
		} catch (Exception e) {
			// Any load, parse or lookup failure, including a name with no matching config,
			// surfaces as a NullPointerException carrying the cause's message.
			throw new NullPointerException(
					"Failed to initialise Build Config : "
							+ e.getLocalizedMessage());
		}
	}

	public static String getConfiguration(Context context) {
		return CacheStore.getBuildSettingName(context);
	}

	/**
	 * Returns the name attribute of each config element in document order, so a file with two
	 * config elements gives a two-entry array; an element without the attribute yields an empty
	 * string, as DOM getAttribute does.
	 */
	public static String[] getBuildSettingOptions(Context context) {
		try {
			Document doc = Util.loadAssetDocument(context, "build_config.xml");
			Element root = doc.getDocumentElement();
			NodeList configs = root.getElementsByTagName("config");
			String[] settingOpts = new String[configs.getLength()];
			for (int i = 0; i < configs.getLength(); i++) {
				Element config = (Element) configs.item(i);
				settingOpts[i] = config.getAttribute("name");
			}
			return settingOpts;
		} catch (Exception e) {
			throw new NullPointerException(
					"Failed to get build setting options : "
							+ e.getLocalizedMessage());
		}
	}

	public static BuildSettings getBuildSettings(Context context) {
		// Built only on the first call or after a reset; later calls reuse it whatever context is
		// passed.
		if (instance == null)
			instance = new BuildSettings(context);
		return instance;
	}

    public static void initBuildSettings(Context context, String settingName) {
        CacheStore.setBuildSettingName(context, settingName);
        instance = null;
    }

	private void setup(String setting, NodeList configs) throws Exception {
		boolean settingFound = false;
		// The first config whose name equals the setting exactly, case included, is used; later
		// elements with the same name are never read.
		for (int i = 0; i < configs.getLength(); i++) {
			Element config = (Element) configs.item(i);
			String name = config.getAttribute("name");
			if (name.equals(setting)) {
				setupConfig(config);
				settingFound = true;
				break;
			}
		}
		if (!settingFound) {
			throw new Exception("Configuration not found for " + setting);
		}
	}

	private void setupConfig(Element config) {
		// Each field takes the value of the same-named child element through Util.getElementValue;
		// a missing child gives whatever that helper returns.
		this.serviceEndpoint = Util.getElementValue(config, "service_endpoint");
		this.forgottenPasswordUrl = Util.getElementValue(config,
				"forgotten_password_url");
		this.manageCausesUrl = Util
				.getElementValue(config, "manage_causes_url");
		this.registerCauseUrl = Util.getElementValue(config,
				"register_cause_url");
		this.feedbackUrl = Util.getElementValue(config, "feedback_url");
		this.missingDonationUrl = Util.getElementValue(config,
				"missing_donation_url");
		this.websiteUrl = Util.getElementValue(config, "website_url");
		this.helpUrl = Util.getElementValue(config, "help_url");
        this.shareUrl = Util.getElementValue(config, "share_url");
		this.initialised = true;
	}

	public String getServiceEndpoint() {
		return serviceEndpoint;
	}

	public String getForgottenPasswordUrl() {
		return forgottenPasswordUrl;
	}

	public String getManageCausesUrl() {
		return manageCausesUrl;
	}

	public String getRegisterCauseUrl() {
		return registerCauseUrl;
	}

	public String getFeedbackUrl() {
		return feedbackUrl;
	}

	public String getMissingDonationUrl() {
		return missingDonationUrl;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public String getSettingName() {
		return settingName;
	}

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }
}
