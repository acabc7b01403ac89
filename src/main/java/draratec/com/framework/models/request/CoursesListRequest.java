/*
 * A course list request: the credentials from BaseRequest plus paging, a search term, a sort
 * column and direction, and a media type filter. The constructor sets only the credentials, so the
 * paging ints start at zero and the strings at null until their setters are called.
 */
package draratec.com.framework.models.request;

/**
 * A page of the course list, optionally searched, filtered by media type and sorted.
 */
public class CoursesListRequest extends BaseRequest {

    /**
     * Zero until set; nothing here checks the value.
     */
    private int pageSize;
    private int currentPage;
    private String searchTerm;
    /**
     * Sort column and direction are free text, passed on without any check of what they contain.
     */
    private String sortBy;
    private String sortDirection;
    /**
     * Left null when no media type filter is wanted.
     */
    private String mediaType;

    public CoursesListRequest(String userLogin, String userPassword, String sessionId) {
        super(userLogin, userPassword, sessionId);
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(String sortDirection) {
        this.sortDirection = sortDirection;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

}
