package com.welvofen.privirel.ng.analytics;

import java.io.Serializable;

import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.WatchableGridBlock;

/**
 * Where in the UI content was shown or opened, for analytics: the block or list (id, name, type),
 * the screen it is on and the block's experiment. AnalyticsHelpers turns it into the new
 * PrivirelContainer.
 */
public class Container implements Serializable {
    private String id;
    private String name;
    private String type;
    private String screenName;
    private String experimentId;

    /**
     * Takes name before id, unlike the field order. experimentId stays null here.
     */
    public Container(String name, String id, String type, String screenName) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.screenName = screenName;
    }

    /**
     * A container for a view block; a null block leaves every field null.
     */
    public Container(Block block) {
        if (block != null) {
            id = block.getId();
            name = AnalyticsHelpers.getBlockName(block);
            type = AnalyticsHelpers.getContainerType(block);
            experimentId = block.getExperimentId();
        }
    }

    /**
     * The screen name is set after the block constructor, which never sets it.
     */
    public Container(String screenName, WatchableGridBlock block) {
        this(block);
        this.screenName = screenName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getExperimentId() {
        return experimentId;
    }
}
