package com.bravilin.services;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class QliqSenderFactory implements ReportSenderFactory {

	/**
	 * @param context the context to create {@link ReportSender} for
	 * @param config the configuration to read sender settings from
	 * @return {@link ReportSender} instance
	 */
	@Override
	public ReportSender create(Context context, ACRAConfiguration config) {
		// Returns a new sender on every call and ignores context and config. The sender keeps no
		// instance state.
		return new QliqReportSender();
	}
}
