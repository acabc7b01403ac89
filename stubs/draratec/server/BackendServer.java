/*
 * Serves the app's API over the JDK's HttpServer, with Gson for JSON, from in-memory state that
 * the constructor loads from catalogue.json before it starts listening; stop shuts down both the
 * server and its cached thread pool. Every request passes through route, which dispatches on the
 * URL path; a RuntimeException becomes a 500 JSON error, and the exchange is closed in every case.
 * Login stores a random session id that maps to its Account, and the catalogue calls check it
 * through sessionAccount, which answers 403 when it is unknown. Course and Lecture answers are
 * built fresh from CourseData on each call, with every URL on baseUrl. Lecture ids are the course
 * id times 100 plus the lecture number. Progress that lectureProgress stores under that id plus
 * the lower-case media type feeds each course's last-access sort key and each lecture's progress
 * fields. The file routes generate their bodies: a flat-coloured PNG, a one-page PDF, and
 * repeatable media bytes that honour a Range header.
 */
package draratec.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.database.Professor;
import draratec.com.framework.models.request.CoursesListRequest;
import draratec.com.framework.models.request.LectureProgressRequest;
import draratec.com.framework.models.request.SingleCourseRequest;
import draratec.com.framework.models.response.CoursesPagedResponse;
import draratec.com.framework.models.response.LoginResponse;
import draratec.com.framework.models.upgrade.ForceUpgrade;

/**
 * Stands in for the app's backend server: a plain JDK HTTP server answering the calls the framework
 * makes, with JSON through Gson. It keeps accounts (those of catalogue.json, beside this file, and
 * those created), sessions, and each user's lecture progress in memory; the course catalogue comes
 * from catalogue.json. Every URL it hands out is built on its own base URL.
 *
 * Alone: java -cp target/classes:GSON_JAR draratec.server.BackendServer [port]   (port 8080 if none)
 */
public class BackendServer {

    private static final DateTimeFormatter ACCESS_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private static final int MEDIA_LENGTH = 300 * 1024;
    private static final int PROGRESS_REFRESH = 30;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static {
        // The app asks media types over https; a TLS handshake on this plain HTTP port never sends
        // a request line, so such a connection is dropped after 2 s instead of hanging the caller.
        System.setProperty("sun.net.httpserver.maxReqTime", "2");
        System.setProperty("sun.net.httpserver.timerMillis", "250");
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String baseUrl;
    private final Catalogue catalogue;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> links = new ConcurrentHashMap<>();

    static class Catalogue {
        Map<String, ForceUpgrade> upgrade;
        List<Account> accounts;
        List<ProfessorData> professors;
        List<CourseData> courses;
    }

    static class Account {
        String email;
        String password;
        String firstName;
        String lastName;
        String deviceInfo;
        String guid = UUID.randomUUID().toString();
        String webUserID;
        final Map<String, LectureProgressRequest> progress = new ConcurrentHashMap<>();
    }

    static class ProfessorData {
        int id;
        String firstName;
        String lastName;
        String bio;
    }

    static class CourseData {
        int id;
        String title;
        String description;
        String purchased;
        List<String> media;
        List<Integer> professors;
        List<Integer> soundtrack;
        List<String> lectures;
    }

    private BackendServer(int port) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(BackendServer.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            catalogue = gson.fromJson(reader, Catalogue.class);
        }
        for (Account account : catalogue.accounts)
            addAccount(account);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                sendJson(exchange, 500, error(e.toString()));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** starts a server on the port; 0 takes a free one **/
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + backend.getBaseUrl());
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** a test hook: sets the app versions the server refuses on the platform (comma separated), returns those it refused before **/
    public String setBadVersions(String platform, String badVersions) {
        ForceUpgrade upgrade = catalogue.upgrade.get(platform);
        String before = upgrade.getBadVersions();
        upgrade.setBadVersions(badVersions);
        return before;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/api/user/login": login(exchange); return;
            case "/api/user/progress": sessionProgress(exchange); return;
            case "/api/user/forgot": forgotPassword(exchange); return;
            case "/api/user/create": createAccount(exchange); return;
            case "/api/user/logout": logout(exchange); return;
            case "/api/upgrade": upgrade(exchange); return;
            case "/api/courses": courses(exchange); return;
            case "/api/course": singleCourse(exchange); return;
            case "/api/course/professors": professors(exchange); return;
            case "/api/lecture/progress": lectureProgress(exchange); return;
            case "/api/shorten": shorten(exchange); return;
        }
        String[] parts = path.split("/");
        if (path.startsWith("/files/image/") && parts.length == 4)
            image(exchange, parts[3]);
        else if (path.startsWith("/files/guidebook/") && parts.length == 4)
            guidebook(exchange, parts[3]);
        else if (path.startsWith("/files/media/") && parts.length == 4)
            media(exchange, parts[3], null);
        else if (path.startsWith("/files/soundtrack/") && parts.length == 5)
            media(exchange, parts[4].replace("ST", "ZV"), parts[3]);
        else if (path.startsWith("/s/") && parts.length == 3 && links.containsKey(parts[2])) {
            exchange.getResponseHeaders().set("Location", links.get(parts[2]));
            exchange.sendResponseHeaders(302, -1);
        } else if (path.startsWith("/course/") && parts.length == 3 && findCourse(parts[2]) != null) {
            CourseData course = findCourse(parts[2]);
            send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>" + course.title + "</h1><p>"
                    + course.description + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else
            sendJson(exchange, 404, error("Not found"));
    }

    // accounts and sessions

    private void addAccount(Account account) {
        account.webUserID = String.valueOf(1000 + accounts.size());
        accounts.put(account.email.toLowerCase(Locale.ENGLISH), account);
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        Account account = accounts.get(text(body, "email").toLowerCase(Locale.ENGLISH));
        if (account == null) {
            sendJson(exchange, 401, error("This email address is not registered."));
        } else if (!account.password.equals(text(body, "password"))) {
            sendJson(exchange, 400, error("The password is not correct."));
        } else {
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, account);
            exchange.getResponseHeaders().set("SessionID", sessionId);
            LoginResponse response = new LoginResponse();
            response.setSessionID(sessionId);
            response.setMasterGUID(account.guid);
            response.setEmail(account.email);
            response.setFirstName(account.firstName);
            response.setLastName(account.lastName);
            response.setWebUserID(account.webUserID);
            response.setProgressRefresh(PROGRESS_REFRESH);
            sendJson(exchange, 200, response);
        }
    }

    private void sessionProgress(HttpExchange exchange) throws IOException {
        if (sessions.get(String.valueOf(query(exchange, "sessionId"))) == null) {
            sendJson(exchange, 403, error("Your session has expired. Please sign in again."));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("progressRefresh", PROGRESS_REFRESH);
        sendJson(exchange, 200, answer);
    }

    private void forgotPassword(HttpExchange exchange) throws IOException {
        if (accounts.containsKey(text(readJson(exchange), "email").toLowerCase(Locale.ENGLISH)))
            sendJson(exchange, 200, new JsonObject());
        else
            sendJson(exchange, 400, error("No account uses this email address."));
    }

    private void createAccount(HttpExchange exchange) throws IOException {
        Account account = gson.fromJson(readJson(exchange), Account.class);
        if (account.email == null || !account.email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            sendJson(exchange, 400, error("Please enter a valid email address."));
        else if (account.password == null || account.password.length() < 5 || account.password.contains(" "))
            sendJson(exchange, 400, error("The password must have at least 5 characters and no spaces."));
        else if (account.firstName == null || account.firstName.trim().isEmpty() || account.lastName == null || account.lastName.trim().isEmpty())
            sendJson(exchange, 400, error("Please enter your first and last name."));
        else if (accounts.containsKey(account.email.toLowerCase(Locale.ENGLISH)))
            sendJson(exchange, 400, error("An account with this email address already exists."));
        else {
            account.guid = UUID.randomUUID().toString();
            addAccount(account);
            sendJson(exchange, 201, new JsonObject());
        }
    }

    private void logout(HttpExchange exchange) throws IOException {
        sessions.remove(text(readJson(exchange), "sessionId"));
        sendJson(exchange, 200, new JsonObject());
    }

    private void upgrade(HttpExchange exchange) throws IOException {
        ForceUpgrade upgrade = catalogue.upgrade.get(String.valueOf(query(exchange, "platform")).toLowerCase(Locale.ENGLISH));
        sendJson(exchange, 200, upgrade != null ? upgrade : catalogue.upgrade.get("android"));
    }

    /** the account of the request's session, whose id the answer carries, or null after answering 403 **/
    private Account sessionAccount(HttpExchange exchange, String sessionId) throws IOException {
        Account account = sessionId == null ? null : sessions.get(sessionId);
        if (account == null)
            sendJson(exchange, 403, error("Your session has expired. Please sign in again."));
        else
            exchange.getResponseHeaders().set("SessionID", sessionId);
        return account;
    }

    // the catalogue

    private void courses(HttpExchange exchange) throws IOException {
        CoursesListRequest request = gson.fromJson(readJson(exchange), CoursesListRequest.class);
        Account account = sessionAccount(exchange, request.getSessionId());
        if (account == null)
            return;
        String term = request.getSearchTerm() == null ? "" : request.getSearchTerm().trim().toLowerCase(Locale.ENGLISH);
        List<Course> found = new ArrayList<>();
        for (CourseData data : catalogue.courses) {
            for (String mediaType : data.media) {
                Course course = course(data, mediaType, account);
                if ((request.getMediaType() == null || request.getMediaType().equalsIgnoreCase(mediaType))
                        && (course.getTitle().toLowerCase(Locale.ENGLISH).contains(term)
                        || course.getProfessorNames().toLowerCase(Locale.ENGLISH).contains(term)))
                    found.add(course);
            }
        }
        found.sort(sortOrder(request.getSortBy(), request.getSortDirection()));

        int pageSize = request.getPageSize() > 0 ? request.getPageSize() : 30;
        int page = Math.max(1, request.getCurrentPage());
        int from = Math.min(found.size(), (page - 1) * pageSize);
        CoursesPagedResponse response = new CoursesPagedResponse();
        response.setCoursesNumber(found.size());
        response.setPagesNumber((found.size() + pageSize - 1) / pageSize);
        response.setCourses(new ArrayList<>(found.subList(from, Math.min(found.size(), from + pageSize))));
        sendJson(exchange, 200, response);
    }

    /** sortBy "key,key" and sortDirection "Asc|Desc,..."; keys LastAccessDate, PurchaseDate, CourseTitle **/
    private static Comparator<Course> sortOrder(String sortBy, String sortDirection) {
        String[] keys = (sortBy == null ? "LastAccessDate,PurchaseDate" : sortBy).split(",");
        String[] directions = sortDirection == null ? new String[0] : sortDirection.split(",");
        Comparator<Course> order = (a, b) -> 0;
        for (int i = 0; i < keys.length; i++) {
            Comparator<Course> byKey;
            switch (keys[i].trim()) {
                case "LastAccessDate": byKey = Comparator.comparingLong(Course::getLastAccessLong).reversed(); break;
                case "PurchaseDate": byKey = Comparator.comparingLong(Course::getPurchaseLong).reversed(); break;
                case "CourseTitle": byKey = Comparator.comparing(Course::getTitle, String.CASE_INSENSITIVE_ORDER); break;
                default: continue;
            }
            if (i < directions.length) {
                boolean descendingByDefault = !keys[i].trim().equals("CourseTitle");
                if (directions[i].trim().equalsIgnoreCase("Desc") != descendingByDefault)
                    byKey = byKey.reversed();
            }
            order = order.thenComparing(byKey);
        }
        return order.thenComparing(Course::getCourseID).thenComparing(Course::getMediaType);
    }

    private void singleCourse(HttpExchange exchange) throws IOException {
        SingleCourseRequest request = gson.fromJson(readJson(exchange), SingleCourseRequest.class);
        Account account = sessionAccount(exchange, request.getSessionId());
        if (account == null)
            return;
        CourseData data = findCourse(String.valueOf(request.getCourseId()));
        String mediaType = mediaTypeOf(data, request.getMediaType());
        if (mediaType == null) {
            sendJson(exchange, 404, error("This course is not in your library."));
            return;
        }
        Course course = course(data, mediaType, account);
        List<Lecture> lectures = new ArrayList<>();
        for (int number = 1; number <= data.lectures.size(); number++)
            lectures.add(lecture(data, mediaType, number, account));
        course.setLectures(lectures);
        sendJson(exchange, 200, course);
    }

    private void professors(HttpExchange exchange) throws IOException {
        SingleCourseRequest request = gson.fromJson(readJson(exchange), SingleCourseRequest.class);
        if (sessionAccount(exchange, request.getSessionId()) == null)
            return;
        CourseData data = findCourse(String.valueOf(request.getCourseId()));
        String mediaType = mediaTypeOf(data, request.getMediaType());
        if (mediaType == null) {
            sendJson(exchange, 404, error("This course is not in your library."));
            return;
        }
        List<Professor> professors = new ArrayList<>();
        for (ProfessorData professorData : professorsOf(data)) {
            Professor professor = new Professor();
            professor.setProfessorId(professorData.id);
            professor.setCourseId(data.id);
            professor.setMediaType(mediaType);
            professor.setFirstName(professorData.firstName);
            professor.setLastName(professorData.lastName);
            professor.setBio(professorData.bio);
            professors.add(professor);
        }
        sendJson(exchange, 200, professors);
    }

    private void lectureProgress(HttpExchange exchange) throws IOException {
        LectureProgressRequest request = gson.fromJson(readJson(exchange), LectureProgressRequest.class);
        Account account = sessionAccount(exchange, request.getSessionId());
        if (account == null)
            return;
        CourseData data = findCourse(String.valueOf(request.getCourseId()));
        String mediaType = mediaTypeOf(data, request.getMediaType());
        if (mediaType == null || request.getLectureId() / 100 != data.id || request.getLectureId() % 100 < 1
                || request.getLectureId() % 100 > data.lectures.size()) {
            sendJson(exchange, 404, error("This lecture is not in your library."));
            return;
        }
        if (request.getLastAccessDate() == null)
            request.setLastAccessDate(LocalDateTime.now().format(ACCESS_DATE));
        try {
            LocalDateTime.parse(request.getLastAccessDate(), ACCESS_DATE);
        } catch (DateTimeParseException e) {
            sendJson(exchange, 400, error("lastAccessDate must read yyyy-MM-dd HH:mm:ss"));
            return;
        }
        account.progress.put(request.getLectureId() + mediaType.toLowerCase(Locale.ENGLISH), request);
        sendJson(exchange, 200, new JsonObject());
    }

    private void shorten(HttpExchange exchange) throws IOException {
        String url = query(exchange, "url");
        if (url == null || url.isEmpty()) {
            sendJson(exchange, 400, error("No url to shorten."));
            return;
        }
        String code = Integer.toString(Math.abs(url.hashCode()) % 1679616, 36);
        links.put(code, url);
        JsonObject answer = new JsonObject();
        answer.addProperty("link", baseUrl + "/s/" + code);
        sendJson(exchange, 200, answer);
    }

    private CourseData findCourse(String courseId) {
        for (CourseData data : catalogue.courses) {
            if (String.valueOf(data.id).equals(courseId))
                return data;
        }
        return null;
    }

    /** the course's media type as the catalogue writes it, or null when the course has no such edition **/
    private static String mediaTypeOf(CourseData data, String mediaType) {
        if (data != null) {
            for (String media : data.media) {
                if (media.equalsIgnoreCase(mediaType))
                    return media;
            }
        }
        return null;
    }

    private List<ProfessorData> professorsOf(CourseData data) {
        List<ProfessorData> professors = new ArrayList<>();
        for (ProfessorData professor : catalogue.professors) {
            if (data.professors.contains(professor.id))
                professors.add(professor);
        }
        return professors;
    }

    private Course course(CourseData data, String mediaType, Account account) {
        Course course = new Course();
        course.setCourseID(data.id);
        course.setTitle(data.title);
        course.setMediaType(mediaType);
        course.setDescription(data.description);
        course.setImageURL(baseUrl + "/files/image/" + data.id);
        course.setGuidebookURL(baseUrl + "/files/guidebook/" + data.id);
        course.setPdpUrl(baseUrl + "/course/" + data.id);
        List<String> names = new ArrayList<>();
        for (ProfessorData professor : professorsOf(data))
            names.add(professor.firstName + " " + professor.lastName);
        course.setProfessors(String.join("|", names));
        course.setProfessorNames(String.join(", ", names));
        course.setProfessorsNumber(String.valueOf(names.size()));
        course.setLectureCount(data.lectures.size());
        course.setPurchaseLong(epochMillis(LocalDate.parse(data.purchased).atStartOfDay()));
        long lastAccess = 0;
        for (int number = 1; number <= data.lectures.size(); number++) {
            LectureProgressRequest progress = account.progress.get((data.id * 100 + number) + mediaType.toLowerCase(Locale.ENGLISH));
            if (progress != null)
                lastAccess = Math.max(lastAccess, epochMillis(LocalDateTime.parse(progress.getLastAccessDate(), ACCESS_DATE)));
        }
        course.setLastAccessLong(lastAccess);
        return course;
    }

    /** lecture ids are the course id times 100 plus the lecture number; media ids ZV (video) or ZA (audio) and the id **/
    private Lecture lecture(CourseData data, String mediaType, int number, Account account) {
        int lectureId = data.id * 100 + number;
        Lecture lecture = new Lecture();
        lecture.setLectureId(lectureId);
        lecture.setCourseId(data.id);
        lecture.setNumber(number);
        lecture.setTitle(data.lectures.get(number - 1));
        lecture.setDescription("Lecture " + number + " of " + data.title + ".");
        lecture.setMediaType(mediaType);
        lecture.setMediaID((mediaType.equals("Video") ? "ZV" : "ZA") + lectureId);
        lecture.setStreamingURL(baseUrl + "/files/media/" + lecture.getMediaID());
        lecture.setImageURL(baseUrl + "/files/image/" + data.id);
        lecture.setSize(MEDIA_LENGTH / (1024.0 * 1024.0));
        lecture.setDuration(900 + lectureId * 53 % 1500);
        lecture.setLectureAbleToDownload(true);
        LectureProgressRequest progress = account.progress.get(lectureId + mediaType.toLowerCase(Locale.ENGLISH));
        if (progress != null) {
            lecture.setProgress(progress.getProgress());
            lecture.setIsMarked(progress.getIsMarked());
            lecture.setLastAccessDate(progress.getLastAccessDate());
        } else {
            lecture.setLastAccessDate(LocalDate.parse(data.purchased).atStartOfDay().format(ACCESS_DATE));
        }
        return lecture;
    }

    private static long epochMillis(LocalDateTime dateTime) {
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // files

    private void image(HttpExchange exchange, String courseId) throws IOException {
        CourseData data = findCourse(courseId);
        if (data == null) {
            sendJson(exchange, 404, error("No such image."));
            return;
        }
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(data.id * 0.137f % 1f, 0.55f, 0.75f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void guidebook(HttpExchange exchange, String courseId) throws IOException {
        CourseData data = findCourse(courseId);
        if (data == null) {
            sendJson(exchange, 404, error("No such guidebook."));
            return;
        }
        String text = data.title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 24 Tf 72 720 Td (" + text + ") Tj 0 -36 Td /F1 12 Tf (Course guidebook) Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format(Locale.ENGLISH, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        send(exchange, 200, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * A lecture's media, or, given the course id, the soundtrack of a video lecture that has one.
     * Honours a Range request.
     */
    private void media(HttpExchange exchange, String mediaId, String soundtrackCourseId) throws IOException {
        boolean soundtrack = soundtrackCourseId != null;
        Matcher id = Pattern.compile("Z([VA])(\\d+)").matcher(mediaId);
        CourseData data = id.matches() ? findCourse(String.valueOf(Integer.parseInt(id.group(2)) / 100)) : null;
        if (soundtrack && data != null && !soundtrackCourseId.equals(String.valueOf(data.id)))
            data = null;
        int number = id.matches() ? Integer.parseInt(id.group(2)) % 100 : 0;
        String mediaType = data == null ? null : mediaTypeOf(data, id.group(1).equals("V") ? "Video" : "Audio");
        if (mediaType == null || number < 1 || number > data.lectures.size()
                || (soundtrack && (data.soundtrack == null || !data.soundtrack.contains(number)))) {
            sendJson(exchange, 404, error("No such media."));
            return;
        }
        int seed = Integer.parseInt(id.group(2)) * (soundtrack ? 3 : 1);
        long start = 0;
        long end = MEDIA_LENGTH - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher rangeMatch = range == null ? null : RANGE.matcher(range);
        if (rangeMatch != null && rangeMatch.matches()) {
            start = Long.parseLong(rangeMatch.group(1));
            if (!rangeMatch.group(2).isEmpty())
                end = Math.min(end, Long.parseLong(rangeMatch.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + MEDIA_LENGTH);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + MEDIA_LENGTH);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", soundtrack || mediaType.equals("Audio") ? "audio/mpeg" : "video/mp4");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(end - start + 1));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, end - start + 1);
        try (OutputStream body = exchange.getResponseBody()) {
            byte[] chunk = new byte[8192];
            for (long position = start; position <= end; ) {
                int length = (int) Math.min(chunk.length, end - position + 1);
                for (int i = 0; i < length; i++)
                    chunk[i] = (byte) ((position + i) * 31 + seed * 7 + ((position + i) >> 10));
                body.write(chunk, 0, length);
                position += length;
            }
        }
    }

    // requests and answers

    private JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = gson.fromJson(reader, JsonObject.class);
            return body != null ? body : new JsonObject();
        }
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name))
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private void sendJson(HttpExchange exchange, int code, Object answer) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
