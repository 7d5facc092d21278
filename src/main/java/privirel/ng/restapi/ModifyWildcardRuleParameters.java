/*
 * Describes a change to one wildcard rule by its id. Each optional field starts null and is set
 * through a chaining setter that returns this. The getters hand the values back for the request,
 * and getDays turns the day set into a comma-separated string.
 */
package privirel.ng.restapi;

import android.text.TextUtils;

import java.util.Set;

public class ModifyWildcardRuleParameters {
    /**
     * The only required value; it is fixed by the constructor and has no setter.
     */
    private final long id;
    /**
     * Boxed so that null can mean "leave unchanged", as opposed to false.
     */
    private Boolean active;
    private Integer channelId;
    private Set days;
    private Long folderId;
    private String pattern;

    public ModifyWildcardRuleParameters(long id) {
        this.id = id;
    }

    public Boolean getActive() {
        return active;
    }

    public Integer getChannelId() {
        return channelId;
    }

    /**
     * Joins the set with commas, for example {1, 3} becomes "1,3" in the set's iteration order. An
     * empty set gives an empty string and a null set stays null.
     */
    public String getDays() {
        return days == null ? null : TextUtils.join(",", days);
    }

    public Long getFolderId() {
        return folderId;
    }

    public long getId() {
        return id;
    }

    public String getPattern() {
        return pattern;
    }

    public ModifyWildcardRuleParameters setActive(Boolean active) {
        this.active = active;
        return this;
    }

    public ModifyWildcardRuleParameters setChannelId(Integer channelId) {
        this.channelId = channelId;
        return this;
    }

    public ModifyWildcardRuleParameters setDays(Set days) {
        this.days = days;
        return this;
    }

    public ModifyWildcardRuleParameters setFolderId(Long folderId) {
        this.folderId = folderId;
        return this;
    }

    public ModifyWildcardRuleParameters setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }
}
