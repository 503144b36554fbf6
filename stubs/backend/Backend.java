// Backend replacement server (not served): the app's REST API over state in memory; writes the realtime events into the Firebase stand-in and sends pushes through the OneSignal stand-in.
package backend;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One request in, one response out, under one lock. Errors answer {"message","error_code"}: the
 * codes that the app's screens tell apart are its R.integer values (HTTP status and one digit that
 * is not 0); every other error ends in 0, so the app takes it as generic.
 */
final class Backend {
    static final int AUTH_TOKEN_INVALID = 4011;
    static final int ACCEPT_COUNT_REACH_THE_QUOTA = 4031;
    static final int MATCH_STATUS_NOT_ALLOWED_TO_COMPETE = 4091;
    static final int MATCH_STATUS_NOT_ALLOWED_TO_ACCEPT = 4092;
    static final int ALREADY_FRIENDS = 4093;
    static final int BAD_REQUEST = 4000;
    static final int FORBIDDEN = 4030;
    static final int NOT_FOUND = 4040;

    private static final long URL_LIFETIME = 7L * 24 * 3600 * 1000;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static long lastTime;

    private final String baseUrl;
    long matchLifetimeMillis = 24L * 3600 * 1000;
    int competitionQuota = 5;
    int acceptQuota = 3;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Match> matches = new LinkedHashMap<>();
    private final Map<String, Competition> competitions = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Part> files = new HashMap<>();
    /** The user whose token last registered this device's push id: pushes to them reach this process. */
    private String pushUserId;
    /** While set, every API request fails with it, as on a server gone wrong. */
    private ApiError refusal;

    Backend(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ---- transport-neutral request and response

    static final class Part {
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String filename, String contentType, byte[] data) {
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    static final class Request {
        final String method;
        final String[] path;
        final Map<String, String> query;
        final String token;
        final Map<String, Part> parts;
        final byte[] body;

        Request(String method, String path, Map<String, String> query, String token, Map<String, Part> parts, byte[] body) {
            this.method = method;
            this.path = path.replaceAll("^/+|/+$", "").split("/");
            this.query = query;
            this.token = token;
            this.parts = parts;
            this.body = body;
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    // ---- state

    private static final class User {
        String id, token, firebaseToken, name, gender, country, language, birthday, horoscope;
        String profileText, imageUrl, audioUrl;
        Float audioLength;
        List<String> acceptLanguages = new ArrayList<>();
        String preferredGender = "All";
        int ageMin, ageMax;
        Double latitude, longitude;
        long createdAt, modifiedAt;

        int birthYear() {
            return Integer.parseInt(birthday.substring(0, 4));
        }

        int age() {
            return LocalDate.now().getYear() - birthYear();
        }
    }

    private static final class Match {
        String id, from, type, language, status = "Init", preferredGender;
        Map<String, Object> content;
        int ageMin, ageMax, competitionCount, competitionQuota, acceptQuota, acceptCount;
        long createdAt, willExpireAt;
        Long dispatchedAt;
        final Set<String> recipients = new LinkedHashSet<>();
        final Map<String, Long> readAt = new HashMap<>();
    }

    private static final class Competition {
        String id, matchId, from;
        Map<String, Object> content;
        long createdAt;
        final Map<String, Long> readAt = new HashMap<>();
    }

    private static final class Member {
        final String userId;
        String role = "Member";
        final long createdAt;

        Member(String userId, long createdAt) {
            this.userId = userId;
            this.createdAt = createdAt;
        }
    }

    private static final class Room {
        String id, matchId, closeFriendSender;
        long createdAt, modifiedAt;
        Long closeFriendCreatedAt, closeFriendAcceptedAt;
        final List<Member> members = new ArrayList<>();
        final List<String> abuseReports = new ArrayList<>();

        Member member(String userId) {
            for (Member member : members) {
                if (member.userId.equals(userId)) {
                    return member;
                }
            }
            return null;
        }

        Member partner(String userId) {
            for (Member member : members) {
                if (!member.userId.equals(userId)) {
                    return member;
                }
            }
            return null;
        }
    }

    private static final class Message {
        String id, from, roomId;
        Map<String, Object> content;
        long createdAt;
        final Map<String, Long> readAt = new HashMap<>();
    }

    /** Server time in epoch milliseconds, strictly increasing: event "t" values and message times never repeat. */
    static synchronized long now() {
        lastTime = Math.max(new Date().getTime(), lastTime + 1);
        return lastTime;
    }

    // ---- routing

    synchronized Response handle(Request r) {
        try {
            Response files = file(r);
            if (files != null) {
                return files;
            }
            if (refusal != null) {
                throw refusal;
            }
            if (is(r, "POST", "users")) {
                return createUser(r);
            }
            User me = r.token == null ? null : userByToken(r.token);
            if (me == null) {
                throw new ApiError(401, AUTH_TOKEN_INVALID, "auth token invalid");
            }
            Object body;
            if (is(r, "PATCH", "users", "*")) body = updateUser(me, r);
            else if (is(r, "PUT", "users", "*", "location")) body = updateLocation(me, r);
            else if (is(r, "POST", "users", "*", "notifications", "one_signal")) body = registerPushId(me, r);
            else if (is(r, "POST", "matches")) body = createMatch(me, r);
            else if (is(r, "GET", "matches", "inboxes")) body = matchInboxes(me, r);
            else if (is(r, "PUT", "matches", "*", "reads")) body = markMatchRead(me, r.path[1]);
            else if (is(r, "POST", "competitions")) body = createCompetition(me, r);
            else if (is(r, "GET", "competitions", "inboxes")) body = competitionInboxes(me, r);
            else if (is(r, "PUT", "competitions", "*", "reads")) body = markCompetitionRead(me, r.path[1]);
            else if (is(r, "POST", "accepts")) body = accept(me, r);
            else if (is(r, "GET", "rooms")) body = roomList(me, r);
            else if (is(r, "PUT", "rooms", "*", "close_friend_requests")) body = closeFriend(me, r.path[1]);
            else if (is(r, "DELETE", "rooms", "*")) body = leave(me, r);
            else if (is(r, "GET", "messages", "*")) body = messageList(me, r);
            else if (is(r, "POST", "messages", "*")) body = createMessage(me, r);
            else if (is(r, "PUT", "messages", "*", "reads")) body = markRoomRead(me, r);
            else throw new ApiError(404, NOT_FOUND, "no such endpoint: " + r.method + " " + String.join("/", r.path));
            return json(200, body);
        } catch (ApiError e) {
            return json(e.status, map("message", e.getMessage(), "error_code", e.code));
        } catch (RuntimeException e) {
            return json(400, map("message", "bad request: " + e, "error_code", BAD_REQUEST));
        }
    }

    void refuse(int status, int code, String message) {
        refusal = message == null ? null : new ApiError(status, code, message);
    }

    private static boolean is(Request r, String method, String... pattern) {
        if (!r.method.equals(method) || r.path.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(r.path[i])) {
                return false;
            }
        }
        return true;
    }

    private static Response json(int status, Object body) {
        return new Response(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Response file(Request r) {
        if (!is(r, "GET", "files", "*")) {
            return null;
        }
        Part part = files.get(r.path[1]);
        if (part == null) {
            throw new ApiError(404, NOT_FOUND, "no such file");
        }
        return new Response(200, part.contentType, part.data);
    }

    private User userByToken(String token) {
        for (User user : users.values()) {
            if (token.equals(user.token)) {
                return user;
            }
        }
        return null;
    }

    // ---- users

    private Response createUser(Request r) {
        JsonObject data = data(r);
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.token = UUID.randomUUID().toString();
        u.firebaseToken = UUID.randomUUID().toString();
        u.name = data.get("name").getAsString();
        u.gender = data.get("gender").getAsString();
        u.country = data.get("country").getAsString();
        u.language = data.get("language").getAsString();
        setBirthday(u, LocalDate.now().minusYears(data.get("age").getAsInt()).toString());
        u.profileText = string(data, "profile_text");
        setPreference(u, data.getAsJsonObject("match_preference"));
        Part image = r.parts.get("profile_image");
        if (image != null) {
            u.imageUrl = store(image);
        }
        u.createdAt = u.modifiedAt = now();
        users.put(u.id, u);
        Response response = json(200, map("data", userMe(u)));
        response.headers.put("x-jwt-token", u.token);
        response.headers.put("x-firebase-token", u.firebaseToken);
        return response;
    }

    private Object updateUser(User me, Request r) {
        own(me, r.path[1]);
        JsonObject data = data(r);
        if (string(data, "name") != null) me.name = string(data, "name");
        if (string(data, "birthday") != null) setBirthday(me, string(data, "birthday"));
        if (string(data, "country") != null) me.country = string(data, "country");
        if (string(data, "language") != null) me.language = string(data, "language");
        if (string(data, "profile_text") != null) me.profileText = string(data, "profile_text");
        if (present(data, "profile_audio_length")) me.audioLength = data.get("profile_audio_length").getAsFloat();
        if (present(data, "match_preference")) setPreference(me, data.getAsJsonObject("match_preference"));
        // profile_audio_as_match_request is not acted on: the app posts that match itself (POST matches).
        Part image = r.parts.get("profile_image");
        if (image != null) me.imageUrl = store(image);
        Part audio = r.parts.get("profile_audio");
        if (audio != null) me.audioUrl = store(audio);
        me.modifiedAt = now();
        Map<String, Object> payload = map("n", me.name, "pi", me.imageUrl, "pit", me.imageUrl, "pa", me.audioUrl,
                "pal", me.audioLength, "pt", me.profileText, "h", me.horoscope, "cn", me.country, "by", (long) me.birthYear());
        payload.values().removeAll(Collections.singleton(null));
        emit("user", me.id, me.id, payload);
        for (String mate : mates(me.id)) {
            emit("user", mate, me.id, payload);
        }
        return map("data", userMe(me));
    }

    /** What the server holds for a user, as it answers them about themselves. */
    synchronized JsonObject userState(String id) {
        return GSON.toJsonTree(userMe(users.get(id))).getAsJsonObject();
    }

    private Object updateLocation(User me, Request r) {
        own(me, r.path[1]);
        JsonObject body = new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        me.longitude = body.get("longitude").getAsDouble();
        me.latitude = body.get("latitude").getAsDouble();
        for (String mate : mates(me.id)) {
            long distance = distance(users.get(mate), me);
            emit("user", mate, me.id, map("dt", distance));
            emit("user", me.id, mate, map("dt", distance));
        }
        return map();
    }

    synchronized double[] location(String userId) {
        User u = users.get(userId);
        return u.latitude == null ? null : new double[] {u.longitude, u.latitude};
    }

    private Object registerPushId(User me, Request r) {
        own(me, r.path[1]);
        if (r.query.get("one_signal_user_id") == null) {
            throw new ApiError(400, BAD_REQUEST, "one_signal_user_id missing");
        }
        pushUserId = me.id;
        return map();
    }

    private static void own(User me, String uid) {
        if (!me.id.equals(uid)) {
            throw new ApiError(403, FORBIDDEN, "not your user");
        }
    }

    private static void setBirthday(User u, String birthday) {
        LocalDate date = LocalDate.parse(birthday);
        u.birthday = date.toString();
        String[] signs = {"capricorn", "aquarius", "pisces", "aries", "taurus", "gemini", "cancer", "leo", "virgo",
                "libra", "scorpio", "sagittarius", "capricorn"};
        int[] firstDays = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
        int month = date.getMonthValue();
        u.horoscope = signs[date.getDayOfMonth() < firstDays[month - 1] ? month - 1 : month];
    }

    private static void setPreference(User u, JsonObject preference) {
        u.acceptLanguages = new ArrayList<>();
        for (JsonElement language : preference.getAsJsonArray("accept_languages")) {
            u.acceptLanguages.add(language.getAsString());
        }
        u.preferredGender = preference.get("gender").getAsString();
        u.ageMin = preference.get("age_min").getAsInt();
        u.ageMax = preference.get("age_max").getAsInt();
    }

    /** The users who share a room with uid. */
    private Set<String> mates(String uid) {
        Set<String> mates = new LinkedHashSet<>();
        for (Room room : rooms.values()) {
            if (room.member(uid) != null) {
                mates.add(room.partner(uid).userId);
            }
        }
        return mates;
    }

    /** Metres between the two users' last locations, 0 while either is unknown. */
    private static long distance(User a, User b) {
        if (a.latitude == null || b.latitude == null) {
            return 0;
        }
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    private Map<String, Object> userJson(User u, User viewer) {
        return map("id", u.id, "gender", u.gender, "name", u.name, "horoscope", u.horoscope, "country", u.country,
                "like_status", "None", "distance_to_me", distance(u, viewer), "birth_year", u.birthYear(),
                "created_at", u.createdAt, "modified_at", u.modifiedAt, "profile_text", u.profileText,
                "profile_image_url", u.imageUrl, "profile_thumbnail_url", u.imageUrl,
                "profile_audio_url", u.audioUrl, "profile_audio_length", u.audioLength);
    }

    private Map<String, Object> userMe(User u) {
        Map<String, Object> json = userJson(u, u);
        json.put("language", u.language);
        json.put("birthday", u.birthday);
        json.put("match_preference", map("accept_languages", u.acceptLanguages, "gender", u.preferredGender,
                "age_max", u.ageMax, "age_min", u.ageMin));
        return json;
    }

    private Map<String, Object> userData(Collection<String> ids, User viewer) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String id : ids) {
            data.put(id, userJson(users.get(id), viewer));
        }
        return data;
    }

    // ---- matches

    private Object createMatch(User me, Request r) {
        JsonObject data = data(r);
        Match m = new Match();
        m.id = UUID.randomUUID().toString();
        m.from = me.id;
        m.type = data.get("type").getAsString();
        m.language = data.get("language").getAsString();
        JsonObject preference = data.getAsJsonObject("preference");
        m.preferredGender = preference.get("gender").getAsString();
        m.ageMin = preference.get("age_min").getAsInt();
        m.ageMax = preference.get("age_max").getAsInt();
        m.content = audio(store(part(r, "audio")), data.getAsJsonObject("content").get("audio_length").getAsFloat());
        m.createdAt = now();
        m.willExpireAt = m.createdAt + matchLifetimeMillis;
        m.competitionQuota = competitionQuota;
        m.acceptQuota = acceptQuota;
        for (User u : users.values()) {
            if (fits(m, me, u)) {
                m.recipients.add(u.id);
            }
        }
        matches.put(m.id, m);
        if (!m.recipients.isEmpty()) {
            m.dispatchedAt = now();
            for (String recipient : m.recipients) {
                emit("match_inbox", recipient, m.id, null);
                push(recipient, "match", "match_single", null, me.name + " has a new story", "matches/" + m.id);
            }
        }
        return map("data", matchJson(m, me));
    }

    /** Both ways: the match's preference fits the recipient, and the recipient's preference fits the match and its sender. */
    private static boolean fits(Match m, User from, User to) {
        return !to.id.equals(from.id)
                && genderFits(m.preferredGender, to.gender) && to.age() >= m.ageMin && to.age() <= m.ageMax
                && to.acceptLanguages.contains(m.language)
                && genderFits(to.preferredGender, from.gender) && from.age() >= to.ageMin && from.age() <= to.ageMax;
    }

    private static boolean genderFits(String preferred, String gender) {
        return "All".equals(preferred) || preferred.equals(gender);
    }

    private static String status(Match m) {
        if (m.status.equals("Init") && new Date().getTime() >= m.willExpireAt) {
            m.status = "Expire";
        }
        return m.status;
    }

    private Match visibleMatch(User me, String id) {
        Match m = matches.get(id);
        if (m == null || !(m.from.equals(me.id) || m.recipients.contains(me.id))) {
            throw new ApiError(404, NOT_FOUND, "no such match");
        }
        return m;
    }

    private Map<String, Object> matchJson(Match m, User viewer) {
        return map("id", m.id, "type", m.type, "language", m.language, "content", m.content,
                "status", status(m), "from", m.from, "created_at", m.createdAt, "dispatched_at", m.dispatchedAt,
                "will_expire_at", m.willExpireAt, "competition_quota", m.competitionQuota,
                "competition_count", m.competitionCount, "accept_quota", m.acceptQuota,
                "read_by_me_at", m.readAt.get(viewer.id));
    }

    private Object matchInboxes(User me, Request r) {
        List<Object> data = new ArrayList<>();
        Set<String> from = new LinkedHashSet<>();
        for (Match m : matches.values()) {
            if (listed(r, m.id) && (m.from.equals(me.id) || m.recipients.contains(me.id))) {
                data.add(matchJson(m, me));
                from.add(m.from);
            }
        }
        return map("data", data, "user_data", userData(from, me));
    }

    private Object markMatchRead(User me, String id) {
        Match m = visibleMatch(me, id);
        m.readAt.put(me.id, now());
        return map("id", m.id, "read_by_me_at", m.readAt.get(me.id));
    }

    /** True when the "ids" query lists the id; a missing or empty list stands for all. */
    private static boolean listed(Request r, String id) {
        String ids = r.query.get("ids");
        return ids == null || ids.isEmpty() || Arrays.asList(ids.split(",")).contains(id);
    }

    // ---- competitions (replies) and accepts

    private Object createCompetition(User me, Request r) {
        JsonObject data = data(r);
        Match m = matches.get(data.get("match_id").getAsString());
        if (m == null) {
            throw new ApiError(404, NOT_FOUND, "no such match");
        }
        if (m.from.equals(me.id)) {
            throw new ApiError(409, MATCH_STATUS_NOT_ALLOWED_TO_COMPETE, "own match");
        }
        if (!m.recipients.contains(me.id)) {
            throw new ApiError(403, FORBIDDEN, "match not dispatched to this user");
        }
        if (!status(m).equals("Init")) {
            throw new ApiError(409, MATCH_STATUS_NOT_ALLOWED_TO_COMPETE, "match is " + m.status);
        }
        if (friends(me.id, m.from)) {
            throw new ApiError(409, ALREADY_FRIENDS, "already friends");
        }
        Competition c = new Competition();
        c.id = UUID.randomUUID().toString();
        c.matchId = m.id;
        c.from = me.id;
        c.content = audio(store(part(r, "audio")), data.getAsJsonObject("content").get("audio_length").getAsFloat());
        c.createdAt = now();
        competitions.put(c.id, c);
        m.competitionCount++;
        if (m.competitionCount >= m.competitionQuota) {
            m.status = "Finish";
        }
        emit("competition_inbox", m.from, c.id, null);
        push(m.from, "competition", "competition_single", null, me.name + " replied to your story", "competitions/" + m.id);
        Map<String, Object> payload = map("cc", m.competitionCount, "s", m.status);
        emit("match_inbox", m.from, m.id, payload);
        for (String recipient : m.recipients) {
            emit("match_inbox", recipient, m.id, payload);
        }
        return map("data", competitionJson(c, me));
    }

    private Map<String, Object> competitionJson(Competition c, User viewer) {
        return map("id", c.id, "match_id", c.matchId, "content", c.content, "from", c.from,
                "created_at", c.createdAt, "read_by_me_at", c.readAt.get(viewer.id));
    }

    private Competition visibleCompetition(User me, String id) {
        Competition c = competitions.get(id);
        if (c == null || !(c.from.equals(me.id) || matches.get(c.matchId).from.equals(me.id))) {
            throw new ApiError(404, NOT_FOUND, "no such competition");
        }
        return c;
    }

    private Object competitionInboxes(User me, Request r) {
        List<Object> data = new ArrayList<>();
        Set<String> from = new LinkedHashSet<>();
        for (Competition c : competitions.values()) {
            if (listed(r, c.id) && (c.from.equals(me.id) || matches.get(c.matchId).from.equals(me.id))) {
                data.add(competitionJson(c, me));
                from.add(c.from);
            }
        }
        return map("data", data, "user_data", userData(from, me));
    }

    private Object markCompetitionRead(User me, String id) {
        Competition c = visibleCompetition(me, id);
        c.readAt.put(me.id, now());
        return map("id", c.id, "read_by_me_at", c.readAt.get(me.id));
    }

    private Object accept(User me, Request r) {
        JsonObject body = new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        Competition c = visibleCompetition(me, body.get("competition_id").getAsString());
        Match m = matches.get(c.matchId);
        if (!m.from.equals(me.id)) {
            throw new ApiError(403, FORBIDDEN, "only the match owner accepts");
        }
        if (rooms.containsKey(c.id) || status(m).equals("Expire")) {
            throw new ApiError(409, MATCH_STATUS_NOT_ALLOWED_TO_ACCEPT, "accepted already or match expired");
        }
        if (m.acceptCount >= m.acceptQuota) {
            throw new ApiError(403, ACCEPT_COUNT_REACH_THE_QUOTA, "accept quota reached");
        }
        if (friends(me.id, c.from)) {
            throw new ApiError(409, ALREADY_FRIENDS, "already friends");
        }
        m.acceptCount++;
        Room room = new Room();
        room.id = c.id;
        room.matchId = m.id;
        room.createdAt = room.modifiedAt = now();
        room.members.add(new Member(me.id, room.createdAt));
        room.members.add(new Member(c.from, room.createdAt));
        rooms.put(room.id, room);
        emit("room", me.id, room.id, null);
        emit("room", c.from, room.id, null);
        push(c.from, "accept", "accept_single", room.id, me.name + " accepted your reply", "messages/" + room.id);
        return map("data", map("id", c.id, "match_id", m.id, "created_at", room.createdAt));
    }

    /** Both are members of one room and neither has left it. */
    private boolean friends(String a, String b) {
        for (Room room : rooms.values()) {
            Member ma = room.member(a);
            Member mb = room.member(b);
            if (ma != null && mb != null && !ma.role.equals("Outcast") && !mb.role.equals("Outcast")) {
                return true;
            }
        }
        return false;
    }

    // ---- rooms

    private Room room(User me, String id) {
        Room room = rooms.get(id);
        if (room == null || room.member(me.id) == null) {
            throw new ApiError(404, NOT_FOUND, "no such room");
        }
        return room;
    }

    private static Map<String, Object> roomJson(Room room) {
        List<Object> members = new ArrayList<>();
        for (Member member : room.members) {
            members.add(map("id", member.userId, "role", member.role, "created_at", member.createdAt));
        }
        Object request = room.closeFriendSender == null ? null : map("sender", room.closeFriendSender,
                "created_at", room.closeFriendCreatedAt, "accepted_at", room.closeFriendAcceptedAt);
        return map("id", room.id, "type", "OneToOne", "created_at", room.createdAt, "modified_at", room.modifiedAt,
                "creation_reason", map("id", room.matchId, "type", "Match"), "members", members,
                "close_friend_request", request);
    }

    private Object roomList(User me, Request r) {
        List<Object> data = new ArrayList<>();
        Set<String> members = new LinkedHashSet<>();
        for (Room room : rooms.values()) {
            if (listed(r, room.id) && room.member(me.id) != null) {
                data.add(roomJson(room));
                for (Member member : room.members) {
                    members.add(member.userId);
                }
            }
        }
        return map("data", data, "user_data", userData(members, me));
    }

    /** The first call asks the partner; the partner's call accepts; any other call changes nothing. */
    private Object closeFriend(User me, String id) {
        Room room = room(me, id);
        Member partner = room.partner(me.id);
        if (room.member(me.id).role.equals("Outcast") || partner.role.equals("Outcast")) {
            throw new ApiError(403, FORBIDDEN, "a member has left the room");
        }
        if (room.closeFriendSender == null || (room.closeFriendSender.equals(partner.userId) && room.closeFriendAcceptedAt == null)) {
            boolean request = room.closeFriendSender == null;
            if (request) {
                room.closeFriendSender = me.id;
                room.closeFriendCreatedAt = now();
            } else {
                room.closeFriendAcceptedAt = now();
            }
            room.modifiedAt = now();
            Map<String, Object> friend = map("u", room.closeFriendSender, "c", room.closeFriendCreatedAt, "a", room.closeFriendAcceptedAt);
            friend.values().removeAll(Collections.singleton(null));
            for (Member member : room.members) {
                emit("room", member.userId, room.id, map("f", friend, "m", room.modifiedAt));
            }
            if (request) {
                push(partner.userId, "close_friend_request", "close_friend_request_single", room.id, me.name + " asks to be close friends", "messages/" + room.id);
            } else {
                push(partner.userId, "close_friend_accept", "close_friend_accept_single", room.id, me.name + " is now your close friend", "messages/" + room.id);
            }
        }
        return roomJson(room);
    }

    private Object leave(User me, Request r) {
        Room room = room(me, r.path[1]);
        Member member = room.member(me.id);
        member.role = "Outcast";
        if ("true".equals(r.query.get("abuse"))) {
            room.abuseReports.add(me.id + ": " + r.query.get("abuse_comment"));
        }
        room.modifiedAt = now();
        Map<String, Object> payload = map("mb", Collections.singletonList(map("id", me.id, "r", member.role, "c", member.createdAt)),
                "m", room.modifiedAt);
        for (Member each : room.members) {
            emit("room", each.userId, room.id, payload);
        }
        return roomJson(room);
    }

    /** The reports that members sent with leaving a room, as "userId: comment". */
    synchronized List<String> abuseReports(String roomId) {
        return new ArrayList<>(rooms.get(roomId).abuseReports);
    }

    // ---- messages

    private Map<String, Object> messageJson(Message message, User viewer) {
        return map("id", message.id, "from", message.from, "room", message.roomId, "content", message.content,
                "created_at", message.createdAt, "read_by_me_at", message.readAt.get(viewer.id));
    }

    private Object messageList(User me, Request r) {
        Room room = room(me, r.path[1]);
        String start = r.query.get("start_time");
        long after = start == null ? 0 : Long.parseLong(start);
        List<Object> data = new ArrayList<>();
        Set<String> senders = new LinkedHashSet<>();
        for (Message message : messages) {
            if (message.roomId.equals(room.id) && message.createdAt > after) {
                data.add(messageJson(message, me));
                senders.add(message.from);
            }
        }
        return map("data", data, "user_data", userData(senders, me));
    }

    private Object createMessage(User me, Request r) {
        Room room = room(me, r.path[1]);
        if (room.member(me.id).role.equals("Outcast") || room.partner(me.id).role.equals("Outcast")) {
            throw new ApiError(403, FORBIDDEN, "a member has left the room");
        }
        JsonObject content = data(r).getAsJsonObject("content");
        String type = content.get("type").getAsString();
        Message message = new Message();
        if (type.equals("Text")) {
            message.content = map("type", type, "text", content.get("text").getAsString());
        } else if (type.equals("Image")) {
            String url = store(part(r, "image"));
            long expiry = new Date().getTime() + URL_LIFETIME;
            message.content = map("type", type, "image_url", url, "image_url_expired_at", expiry, "image_url_origin", url,
                    "thumbnail_url", url, "thumbnail_url_expired_at", expiry, "thumbnail_url_origin", url);
        } else if (type.equals("Audio")) {
            message.content = audio(store(part(r, "audio")), content.get("audio_length").getAsFloat());
        } else {
            throw new ApiError(400, BAD_REQUEST, "unknown content type " + type);
        }
        message.id = UUID.randomUUID().toString();
        message.from = me.id;
        message.roomId = room.id;
        message.createdAt = now();
        message.readAt.put(me.id, message.createdAt);
        messages.add(message);
        room.modifiedAt = message.createdAt;
        for (Member member : room.members) {
            emit("message", member.userId, room.id, null);
        }
        return map("data", messageJson(message, me));
    }

    private Object markRoomRead(User me, Request r) {
        Room room = room(me, r.path[1]);
        long last = Long.parseLong(r.query.get("last_message_created_at"));
        long now = now();
        for (Message message : messages) {
            if (message.roomId.equals(room.id) && !message.from.equals(me.id) && message.createdAt <= last
                    && !message.readAt.containsKey(me.id)) {
                message.readAt.put(me.id, now);
            }
        }
        return map("room_id", room.id, "read_by_me_at", now);
    }

    // ---- uploads, events, pushes

    private static JsonObject data(Request r) {
        Part data = part(r, "data");
        return new JsonParser().parse(new String(data.data, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Part part(Request r, String name) {
        Part part = r.parts.get(name);
        if (part == null) {
            throw new ApiError(400, BAD_REQUEST, "part \"" + name + "\" missing");
        }
        return part;
    }

    private static String string(JsonObject json, String key) {
        return present(json, key) ? json.get(key).getAsString() : null;
    }

    private static boolean present(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }

    /** Keeps the upload and answers the URL this server serves it at. */
    private String store(Part part) {
        String name = part.filename == null ? "" : part.filename.replaceAll("[^A-Za-z0-9._-]", "");
        String key = UUID.randomUUID() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        files.put(key, part);
        return baseUrl + "files/" + key;
    }

    private static Map<String, Object> audio(String url, float length) {
        return map("type", "Audio", "audio_url", url, "audio_url_expired_at", new Date().getTime() + URL_LIFETIME,
                "audio_url_origin", url, "audio_length", length);
    }

    /** Writes user_update/kind/uid/updates/key = {t, p}; without a payload the app fetches by REST. */
    static void emit(String kind, String uid, String key, Map<String, Object> payload) {
        Map<String, Object> event = map("t", now());
        if (payload != null) {
            event.put("p", payload);
        }
        FirebaseDatabase.getInstance().getReference("user_update/" + kind + "/" + uid + "/updates/" + key).setValue(event);
    }

    /** A push with the data the app's handlers read and a launch URL (the app's deep link) naming what it opens. */
    private void push(String uid, String type, String subType, String roomId, String body, String link) {
        if (!uid.equals(pushUserId)) {
            return;
        }
        try {
            OneSignal.deliverPush("Draralin", body,
                    new JSONObject().put("type", type).put("sub_type", subType).put("room_id", roomId), "draralin://app/" + link);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A map of the given keys and values, in order; a null value stays (explicit JSON null). */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
