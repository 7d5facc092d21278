package privirel.ng.restapi;

import java.util.Date;

import privirel.ng.data.rapi.Recording;

/**
 * Fluent holder of query options for fetching recordings. Each setter stores one value and returns
 * this, so calls chain. The getters hand the values back for building the request. Apart from
 * includeMetadata, which starts false, an option that was never set stays null.
 */
public class GetRecordingsParameters {
    /**
     * Together with startsBefore, this sets a time window; either bound may be left null.
     */
    private Date endsAfter;
    private String filter;
    private Long genreId;
    /**
     * A primitive that defaults to false, so getIncludeMetadata never returns null, unlike the
     * other options.
     */
    private boolean includeMetadata = false;
    /**
     * Paging options are boxed, so null can stand for "not set" separately from 0.
     */
    private Integer pageOffset;
    private Integer pageSize;
    private String showType;
    private RestAPI.RecordingsSortBy sortBy;
    private RestAPI.SortOrder sortOrder;
    private Date startsBefore;
    private Recording.RecordingState state;
    private String watchedStatus;

    /**
     * Chaining looks like new
     * GetRecordingsParameters().pageSize(20).pageOffset(40).sortOrder(order).
     */
    public GetRecordingsParameters endsAfter(Date endsAfter) {
        this.endsAfter = endsAfter;
        return this;
    }

    public GetRecordingsParameters filter(String filter) {
        this.filter = filter;
        return this;
    }

    public Date getEndsAfter() {
        return endsAfter;
    }

    public String getFilter() {
        return filter;
    }

    public Long getGenreId() {
        return genreId;
    }

    public boolean getIncludeMetadata() {
        return includeMetadata;
    }

    public Integer getPageOffset() {
        return pageOffset;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public String getShowType() {
        return showType;
    }

    public RestAPI.RecordingsSortBy getSortBy() {
        return sortBy;
    }

    public RestAPI.SortOrder getSortOrder() {
        return sortOrder;
    }

    public Date getStartsBefore() {
        return startsBefore;
    }

    public Recording.RecordingState getState() {
        return state;
    }

    public String getWatchedStatus() {
        return watchedStatus;
    }

    /**
     * Passing false sets the default value back explicitly.
     */
    public GetRecordingsParameters includeMetadata(boolean includeMetadata) {
        this.includeMetadata = includeMetadata;
        return this;
    }

    public GetRecordingsParameters pageOffset(Integer pageOffset) {
        this.pageOffset = pageOffset;
        return this;
    }

    public GetRecordingsParameters pageSize(Integer pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public GetRecordingsParameters sortBy(RestAPI.RecordingsSortBy sortBy) {
        this.sortBy = sortBy;
        return this;
    }

    public GetRecordingsParameters sortOrder(RestAPI.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public GetRecordingsParameters startsBefore(Date startsBefore) {
        this.startsBefore = startsBefore;
        return this;
    }

    public GetRecordingsParameters state(Recording.RecordingState state) {
        this.state = state;
        return this;
    }
}
