/*
 * A plain, serializable copy of a native fax contact that can be shown as a chip in a chips input
 * and turned back into an upload fax target. fromCpp copies the native getters into public fields,
 * and toFaxTarget maps four of those fields into the upload parameters. DIFF_CALLBACK lets paged
 * lists diff contacts: it treats the uuid as identity and compares every copied field for content.
 */
package com.bravilin.ui.qliqconnect.fax;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import com.pchmn.materialchips.model.ChipInterface;
import com.bravilin.qx.web.FaxContact;
import com.bravilin.qx.web.UploadToQliqStorWebService;

import java.io.Serializable;

public class JavaFaxContact implements ChipInterface, Serializable {
    public String uuid;
    public String displayName;
    public String description;
    public String faxNumber;
    public String voiceNumber;
    public String contactName;
    public String organization;

    @Override
    public Object getId() {
        // The chip id is the uuid, the same key areItemsTheSame compares.
        return uuid;
    }

    @Override
    public Uri getAvatarUri() {
        return null;
    }

    @Override
    public Drawable getAvatarDrawable() {
        return null;
    }

    @Override
    public String getLabel() {
        // The chip label is the organization, not displayName.
        return organization;
    }

    @Override
    public String getInfo() {
        return description;
    }

    static JavaFaxContact fromCpp(FaxContact cppObject) {
        JavaFaxContact jobj = new JavaFaxContact();
        // For contact name "Front Desk" and fax "555-0100" this gives "Front Desk (555-0100)";
        // string concatenation turns a null part into the text "null".
        jobj.displayName = cppObject.getContactName() + " (" + cppObject.getFaxNumber() + ")";
        jobj.uuid = cppObject.getUuid();
        jobj.description = cppObject.toMultiLineString();
        jobj.faxNumber = cppObject.getFaxNumber();
        jobj.voiceNumber = cppObject.getVoiceNumber();
        jobj.contactName = cppObject.getContactName();
        jobj.organization = cppObject.getOrganization();
        return jobj;
    }

    /**
     * Only the fax number, voice number, organization and contact name reach the target; uuid,
     * displayName and description are dropped.
     */
    public UploadToQliqStorWebService.UploadParams.FaxTarget toFaxTarget() {
        UploadToQliqStorWebService.UploadParams.FaxTarget res = new UploadToQliqStorWebService.UploadParams.FaxTarget();
        res.setNumber(faxNumber);
        res.setVoiceNumber(voiceNumber);
        res.setOrganization(organization);
        res.setContactName(contactName);
        return res;
    }

    static final DiffUtil.ItemCallback<JavaFaxContact> DIFF_CALLBACK = new DiffUtil.ItemCallback<JavaFaxContact>() {
        @Override
        public boolean areItemsTheSame(JavaFaxContact oldUser, JavaFaxContact newUser) {
            // TextUtils.equals is null-safe, so two contacts that both have a null uuid count as
            // the same item.
            return TextUtils.equals(oldUser.uuid, newUser.uuid);
        }

        @Override
        public boolean areContentsTheSame(JavaFaxContact oldUser, JavaFaxContact newUser) {
            // Contents match only when every copied field is equal, null-safely.
            return TextUtils.equals(oldUser.displayName, newUser.displayName)
                    && TextUtils.equals(oldUser.uuid, newUser.uuid)
                    && TextUtils.equals(oldUser.description, newUser.description)
                    && TextUtils.equals(oldUser.faxNumber, newUser.faxNumber)
                    && TextUtils.equals(oldUser.voiceNumber, newUser.voiceNumber)
                    && TextUtils.equals(oldUser.faxNumber, newUser.faxNumber)
                    && TextUtils.equals(oldUser.organization, newUser.organization)
                    && TextUtils.equals(oldUser.faxNumber, newUser.faxNumber)
                    && TextUtils.equals(oldUser.contactName, newUser.contactName);
        }
    };
}
