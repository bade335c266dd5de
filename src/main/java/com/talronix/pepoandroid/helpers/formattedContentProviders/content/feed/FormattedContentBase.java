/*
 * Wraps a feed content record as formatted text whose payload is the entity returned by
 * findEntityData, and decides when that text must be rebuilt. The constructor gives the payload
 * and text kind to FormattedBaseDataWithPayload, then records the record's id and update
 * timestamp. Later, updateEntity runs isUpdateNeeded, which checks the result code and compares id
 * and timestamp through isContentDataUpdateNeeded. When a change is found, updateContent refreshes
 * the text from the new record.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed;

import android.util.Log;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseDataWithPayload;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.PayloadData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;

public class FormattedContentBase extends FormattedBaseDataWithPayload {

    private static String logTag = "FormattedContentBase";
    private static boolean loggingEnabled = false;

    protected BaseContentData contentData = null;

    protected double updateTimestamp = 0;
    protected String contentId;

    public void setContentData(BaseContentData contentData)
    {
        this.contentData = contentData;
        if (null != this.contentData) {
            this.updateTimestamp = this.contentData.getUts();
            this.contentId = this.contentData.getId();
        }
    }

    public FormattedContentBase(BaseContentData contentData, TextKind textKind)
    {
         // The payload is null when contentData is null or no entity data is found; Java requires
         // super to run first, so id and timestamp are stored afterwards.
         super(payloadFrom(contentData), textKind);

        setContentData(contentData);
    }

    private static PayloadData payloadFrom(BaseContentData contentData)
    {
        if (loggingEnabled)
            Log.d(logTag, "FormattedContentBase :: getFormattedBaseDataWithPayload called! contentData = " + contentData);

        PayloadData retVal = null;
        if (null != contentData) {

            String entityId = contentData.getEntityId();
            retVal = contentData.findEntityData();
            BaseContentData.EntityType eType = contentData.getEntityType();

            if ((null == retVal) && loggingEnabled)
                Log.e(logTag, "FormattedContentBase :: getFormattedBaseDataWithPayload :: entityData not found!\n\t eType = " + eType.toString() + "\n\t contentData.EId = " + contentData.getEntityId());

        }

        return retVal;
    }

    @Override
    public boolean updateEntity(BaseData entity)
    {
        // Any argument that is not a BaseContentData throws ClassCastException here.
        boolean retVal = isUpdateNeeded((BaseContentData)entity);
        return retVal;
    }

    protected boolean isUpdateNeeded(BaseContentData contentData)
    {
        boolean retVal = false;
        // A result code of 0 means no update, whatever the content holds.
        boolean success = (0 != contentData.getResultCode());

        if (success) {
            retVal = isContentDataUpdateNeeded(contentData);
            if (loggingEnabled)
                Log.d(logTag, "isUpdateNeeded = " + retVal + "\n\t contentData = " + contentData);

            if (retVal) {
                updateContent(contentData);
            }
        }

        return retVal;
    }

    protected boolean isContentDataUpdateNeeded(BaseContentData contentData)
    {
        boolean retVal = false;

        double newUts = contentData.getUts();
        String newEid = contentData.getId();

        if (loggingEnabled)
            Log.d(logTag, "isUpdateContentDataNeeded :: \n\tnewUts = " + newUts + "\n\tmyUts = " + this.updateTimestamp);

        // With the same id and timestamp, the superclass payload comparison decides; a new id or
        // any timestamp difference, say 12.0 against 12.5, forces an update. getId() of the
        // incoming data must not be null, since equals is called on it.
        if (newEid.equals(this.contentId) && (newUts == this.updateTimestamp)) {
            retVal = super.hasChanged(payloadFrom(contentData));
        } else {
            retVal = true;
        }

        return retVal;
    }

    protected void updateContent(BaseContentData contentData)
    {
        // nextIdText receives the new payload before the stored id and timestamp change, and
        // refreshEntity runs last.
        nextIdText(payloadFrom(contentData));
        setContentData(contentData);
        super.refreshEntity(payloadFrom(contentData));
    }

}
