/*
 * Checks how course details, lectures, progress, professors and downloads are kept in the local
 * store. The first test fetches course 104 as Video and as Audio, reads the stored lectures back
 * by number, and saves progress on one lecture. It then fetches the course again to see the saved
 * values, compares a professor list with the store, and clears the lectures. The second test
 * writes downloads straight into the store and checks which one getDownloadedCourses picks for
 * each course.
 */
package draratec.com.framework.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import draratec.com.framework.business.course.CourseBusiness;
import draratec.com.framework.business.course.LectureBusiness;
import draratec.com.framework.business.course.ProfessorBusiness;
import draratec.com.framework.business.download.DownloadsBusiness;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.database.Lecture_Table;
import draratec.com.framework.models.database.Professor;
import draratec.com.framework.models.generic.ItemsListModel;
import draratec.com.framework.models.request.LectureProgressRequest;
import draratec.com.framework.models.request.SingleCourseRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LectureStoreTest extends SeededSession {

    private LectureBusiness lectureBusiness;

    @Before
    public void createBusiness() {
        lectureBusiness = new LectureBusiness(RuntimeEnvironment.getApplication(), client);
    }

    /**
     * Fetches one course and its lectures in one media type and fails the test on any status other
     * than 200. It returns the item the probe holds.
     */
    private Course requestCourse(int courseId, String mediaType) throws Exception {
        SingleCourseRequest request = new SingleCourseRequest("student@example.com", "learn123", sessionId);
        request.setCourseId(courseId);
        request.setMediaType(mediaType);
        CallbackProbe<Course> answer = new CallbackProbe<>();
        lectureBusiness.requestSingleCourse(request, answer);
        assertEquals(200, answer.await().code);
        return answer.getItem();
    }

    /**
     * Reads the stored lectures of one course and media type, using the course id as the index and
     * sorting by lecture number ascending.
     */
    private List<Lecture> storedLectures(int courseId, String mediaType) {
        ItemsListModel byNumber = new ItemsListModel();
        byNumber.setIndexId(courseId);
        byNumber.setSortBy(Lecture_Table.number.getNameAlias().getAliasName());
        byNumber.setAscending(true);
        byNumber.getPropertiesRestrictions().put(Lecture_Table.mediaType.getNameAlias().getName(), mediaType);
        return lectureBusiness.getLecturesList(byNumber);
    }

    @Test
    public void aCourseWithItsLecturesIsStoredAndReadBack() throws Exception {
        Course course = requestCourse(104, "Video");
        // The Audio copy of the same course is stored too, so the media type restriction in
        // storedLectures must keep the two apart.
        requestCourse(104, "Audio");

        assertEquals(course.getTitle(), new CourseBusiness().getCourse(104, "Video").getTitle());
        List<Lecture> lectures = storedLectures(104, "Video");
        assertEquals(course.getLectures().size(), lectures.size());
        for (int i = 0; i < lectures.size(); i++) {
            // Numbers run 1, 2, 3 in the order of the course's own lecture list, and titles and
            // streaming URLs match position by position.
            assertEquals(Integer.valueOf(i + 1), lectures.get(i).getNumber());
            assertEquals("Video", lectures.get(i).getMediaType());
            assertEquals(course.getLectures().get(i).getTitle(), lectures.get(i).getTitle());
            assertEquals(course.getLectures().get(i).getStreamingURL(), lectures.get(i).getStreamingURL());
        }

        LectureProgressRequest progress = new LectureProgressRequest("student@example.com", "learn123", sessionId);
        progress.setCourseId(104);
        progress.setMediaType("Video");
        // Progress goes to the second lecture: 125, marked, and a fixed access date that must be
        // read back exactly.
        progress.setLectureId(lectures.get(1).getLectureId());
        progress.setProgress(125);
        progress.setIsMarked(true);
        progress.setLastAccessDate("2024-05-01 13:30:00");
        CallbackProbe<Object> saved = new CallbackProbe<>();
        lectureBusiness.saveLectureProgress(progress, saved);
        assertEquals(200, saved.await().code);

        // The store is read only after a fresh fetch of the course, so the checks below cover the
        // values as that fetch leaves them.
        requestCourse(104, "Video");
        Lecture second = storedLectures(104, "Video").get(1);
        assertEquals(125, second.getProgress());
        assertTrue(second.getIsMarked());
        assertEquals("2024-05-01 13:30:00", second.getLastAccessDate());
        assertEquals(125, lectureBusiness.getLectureProgress(second.getLectureId(), "Video"));
        // Progress is kept per media type: the same lecture id under Audio still reads 0.
        assertEquals(0, lectureBusiness.getLectureProgress(second.getLectureId(), "Audio"));
        assertTrue(new CourseBusiness().getCourse(104, "Video").getLastAccessLong() > 0);

        // After course 102's professors are fetched, the store must hold as many for that course
        // and media type, and more than one.
        SingleCourseRequest professorsRequest = new SingleCourseRequest("student@example.com", "learn123", sessionId);
        professorsRequest.setCourseId(102);
        professorsRequest.setMediaType("Video");
        CallbackProbe<List<Professor>> professors = new CallbackProbe<>();
        new ProfessorBusiness(RuntimeEnvironment.getApplication(), client).requestCourseProfessors(professorsRequest, professors);
        assertEquals(professors.await().getItem().size(), new ProfessorBusiness().getProfessors(102, "Video").size());
        assertTrue(professors.getItem().size() > 1);

        // Clearing removes the stored lectures, so the same query comes back empty.
        lectureBusiness.clearLectures();
        assertTrue(storedLectures(104, "Video").isEmpty());
    }

    @Test
    public void theDownloadedCoursesAreTheNewestFinishedLectureOfEachCourse() {
        DownloadsBusiness downloads = new DownloadsBusiness();
        // By the assertions, course 101 is represented by 10102 (end date 300 against 100). Course
        // 102 has only 10201 at 200. The status 2 entry of 103 and the GuideBook entry of 104,
        // with lecture id -1, are left out. That leaves two courses, newest end date first.
        downloads.addUpdateItem(download("101_10101_Video", 101, 10101, 8, 100));
        downloads.addUpdateItem(download("101_10102_Video", 101, 10102, 8, 300));
        downloads.addUpdateItem(download("102_10201_Video", 102, 10201, 8, 200));
        downloads.addUpdateItem(download("103_10301_Video", 103, 10301, 2, 400));
        downloads.addUpdateItem(download("GuideBook_104_Video", 104, -1, 8, 500));

        List<Download> courses = new CourseBusiness().getDownloadedCourses();
        assertEquals(2, courses.size());
        assertEquals("101_10102_Video", courses.get(0).getDownloadId());
        assertEquals("102_10201_Video", courses.get(1).getDownloadId());

        // Index 3 must be the course 103 entry, the fourth one added, for the next assertion to
        // hold. Finishing it with end date 600 makes it the newest.
        Download running = downloads.getDownloadList(null).get(3);
        running.setStatus(8);
        running.setEndDate(600);
        downloads.updateItem(running);
        assertEquals(103, new CourseBusiness().getDownloadedCourses().get(0).getCourseId());
        downloads.deleteItem(running);
        // Deleting one of the five stored downloads leaves four.
        assertEquals(4, downloads.getItemsList(null).size());
    }

    private static Download download(String id, int courseId, int lectureId, int status, long endDate) {
        Download download = new Download();
        download.setDownloadId(id);
        download.setCourseId(courseId);
        download.setLectureId(lectureId);
        download.setMediaType("Video");
        download.setStatus(status);
        download.setEndDate(endDate);
        return download;
    }
}
