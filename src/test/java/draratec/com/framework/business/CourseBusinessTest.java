/*
 * Checks the paged course list against the backend that SeededSession starts. Two page requests
 * are stored in the local course database, which the test then filters, sorts and reads back. A
 * search and an unknown session are checked by their answers. Each request blocks on a
 * CallbackProbe, so the steps run in order on the test thread.
 */
package draratec.com.framework.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import draratec.com.framework.business.course.CourseBusiness;
import draratec.com.framework.constants.ServiceConstants;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Lecture_Table;
import draratec.com.framework.models.generic.ItemsListModel;
import draratec.com.framework.models.request.CoursesListRequest;
import draratec.com.framework.models.response.CoursesPagedResponse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CourseBusinessTest extends SeededSession {

    private CourseBusiness courseBusiness;

    @Before
    public void createBusiness() {
        courseBusiness = new CourseBusiness(RuntimeEnvironment.getApplication(), client);
    }

    /**
     * Asks for 30 courses per page, sorted by title ascending and then by purchase date
     * descending, with the two comma lists paired by position. The current page is set only after
     * the first page, and the helper returns once the answer has arrived.
     */
    private CallbackProbe<CoursesPagedResponse> request(int page, String searchTerm, String session) throws Exception {
        CoursesListRequest request = new CoursesListRequest("student@example.com", "learn123", session);
        request.setPageSize(30);
        request.setSortBy("CourseTitle,PurchaseDate");
        request.setSortDirection("Asc,Desc");
        if (page != 1)
            request.setCurrentPage(page);
        request.setSearchTerm(searchTerm);
        CallbackProbe<CoursesPagedResponse> answer = new CallbackProbe<>();
        courseBusiness.requestCourseList(request, answer);
        return answer.await();
    }

    @Test
    public void theCourseListComesInPagesAndIsStored() throws Exception {
        // The field is cleared first, so the next assertion proves that the list request itself
        // records its session in this shared field.
        ServiceConstants.SESSION_ID = "";
        CoursesPagedResponse first = request(1, null, sessionId).getItem();
        assertEquals(sessionId, ServiceConstants.SESSION_ID);
        CoursesPagedResponse second = request(2, null, sessionId).getItem();

        // Two pages of 30 mean between 31 and 60 courses; with 45 courses, the second page would
        // hold 15.
        assertEquals(2, first.getPagesNumber());
        assertEquals(30, first.getCourses().size());
        int total = first.getCoursesNumber();
        assertEquals(total - 30, second.getCourses().size());
        Set<String> seen = new HashSet<>();
        for (CoursesPagedResponse page : new CoursesPagedResponse[]{first, second})
            for (Course course : page.getCourses())
                assertTrue(seen.add(course.getCourseID() + course.getMediaType()));
        assertTrue(first.getCourses().get(0).getTitle().compareToIgnoreCase(first.getCourses().get(29).getTitle()) <= 0);

        // Both pages were stored locally, so the store holds every course.
        assertEquals(total, courseBusiness.getCourses().size());
        ItemsListModel audioByTitle = new ItemsListModel();
        // The restriction is keyed by the column name, while the sort takes the alias name.
        audioByTitle.getPropertiesRestrictions().put(Lecture_Table.mediaType.getNameAlias().getName(), "Audio");
        audioByTitle.setSortBy(Lecture_Table.title.getNameAlias().getAliasName());
        audioByTitle.setAscending(false);
        List<Course> audio = courseBusiness.getCoursesListWithProperties(audioByTitle);
        assertTrue(audio.size() > 1 && audio.size() < total);
        for (int i = 0; i < audio.size(); i++) {
            assertEquals("Audio", audio.get(i).getMediaType());
            // With ascending off, no title may sort after the one before it.
            assertTrue(i == 0 || audio.get(i - 1).getTitle().compareTo(audio.get(i).getTitle()) >= 0);
        }
        Course stored = courseBusiness.getCourse(audio.get(0).getCourseID(), "Audio");
        assertEquals(audio.get(0).getTitle(), stored.getTitle());
        // The stored image URL points at this test's server.
        assertTrue(stored.getImageURL().startsWith(server.getBaseUrl()));
    }

    @Test
    public void aSearchReturnsTheMatchingCoursesOnly() throws Exception {
        CoursesPagedResponse found = request(1, "music", sessionId).getItem();
        // Fewer than 30 matches means the whole result fits on the first page.
        assertTrue(found.getCoursesNumber() > 0 && found.getCoursesNumber() < 30);
        for (Course course : found.getCourses())
            assertTrue((course.getTitle() + course.getProfessorNames()).toLowerCase().contains("music"));

        // The server answers a session it does not know with 403, and the probe is left without an
        // item.
        CallbackProbe<CoursesPagedResponse> expired = request(1, null, "unknown-session");
        assertEquals(403, expired.code);
        assertNull(expired.getItem());
    }
}
