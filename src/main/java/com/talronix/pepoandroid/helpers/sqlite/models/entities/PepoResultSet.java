/*
 * Accumulates the outcome of handling several ids: one list of id strings for successes, one for
 * failures, and a map from id to its BaseData entity. The add methods append to these collections.
 * The getters return the live collections, so changes made through them show up here.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities;

import com.talronix.pepoandroid.pojos.BaseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class PepoResultSet {

    private ArrayList<String> successIds = new ArrayList<>();
    private ArrayList<String> failedIds = new ArrayList<>();
    private HashMap<String, BaseData> entities = new HashMap<>();

    /**
     * The protected setters store the caller's collection itself, so later add calls change it;
     * passing null makes those calls throw NullPointerException.
     */
    protected void setSuccessIds(ArrayList<String> successIds) {
        this.successIds = successIds;
    }

    protected void setFailedIds(ArrayList<String> failedIds) {
        this.failedIds = failedIds;
    }

    protected void setEntities(HashMap<String, BaseData> entities) {
        this.entities = entities;
    }

    public ArrayList<String> getSuccessIds() {
        return successIds;
    }

    public ArrayList<String> getFailedIds() {
        return failedIds;
    }

    public HashMap<String, BaseData> getEntities() {
        return entities;
    }

    public void addSuccessId(String id) {
        successIds.add(id);
    }

    public void addFailedId(String id) {
        failedIds.add(id);
    }

    /**
     * put replaces any entity already stored under the same id.
     */
    public void addEntityWithId(String id, BaseData baseData) {
        entities.put(id, baseData);
    }

    public  void addSuccessIds(ArrayList<String> ids) {
        successIds.addAll(ids);
    }

    public void addFailedIds(ArrayList<String> ids) {
        failedIds.addAll(ids);
    }

    public void addEntities(HashMap<String, BaseData> entities) {
        this.entities.putAll(entities);
    }

    public Boolean removeFailedId(String failedId) {
        return removeFailedIds(Collections.singleton(failedId));
    }

    /**
     * removeAll drops every occurrence of each given id, and the result is true only if the list
     * changed.
     */
    public Boolean removeFailedIds(Collection failedIds) {
        return this.failedIds.removeAll(failedIds);
    }

}
