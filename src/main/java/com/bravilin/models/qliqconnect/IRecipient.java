/*
 * Declares a SIP contact that can also supply a display name.
 */
package com.bravilin.models.qliqconnect;

import com.bravilin.models.sip.SipContact;

public interface IRecipient extends SipContact {
	public String getDisplayName();
}
