// Backend replacement server (not served): a second user to act as, whose requests go through the same handlers as the app's HTTP requests.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Each action answers the "data" (or the whole body) of the JSON reply; an error reply throws IllegalStateException. */
public final class Partner {
    private final Backend backend;
    public final String id;
    private final String token;

    Partner(Backend backend, String name, String gender, int age, String language) {
        this.backend = backend;
        String data = "{\"name\":\"" + name + "\",\"gender\":\"" + gender + "\",\"country\":\"TW\",\"language\":\""
                + language + "\",\"age\":" + age + ",\"profile_text\":\"\",\"match_preference\":{\"accept_languages\":[\""
                + language + "\"],\"gender\":\"All\",\"age_max\":99,\"age_min\":18}}";
        Backend.Response response = backend.handle(new Backend.Request("POST", "users", Collections.<String, String>emptyMap(),
                null, parts(data, null), new byte[0]));
        this.token = response.headers.get("x-jwt-token");
        this.id = body(response).getAsJsonObject("data").get("id").getAsString();
    }

    /** A story for the users whose preferences fit; answers its id. */
    public String createMatch(String language, String gender, int ageMin, int ageMax) {
        return call("POST", "matches", null, "{\"type\":\"Competition\",\"language\":\"" + language
                + "\",\"content\":{\"audio_length\":3.0,\"type\":\"Audio\"},\"preference\":{\"gender\":\"" + gender
                + "\",\"age_max\":" + ageMax + ",\"age_min\":" + ageMin + "}}", "audio").get("id").getAsString();
    }

    /** A voice reply to a match; answers the competition's id. */
    public String reply(String matchId) {
        return call("POST", "competitions", null, "{\"match_id\":\"" + matchId
                + "\",\"content\":{\"audio_length\":2.0,\"type\":\"Audio\"}}", "audio").get("id").getAsString();
    }

    /** Accepts a reply to one of the partner's matches; answers the room id. */
    public String accept(String competitionId) {
        return call("POST", "accepts", null, "{\"competition_id\":\"" + competitionId + "\"}", null).get("id").getAsString();
    }

    public void sendText(String roomId, String text) {
        call("POST", "messages/" + roomId, null, "{\"content\":{\"type\":\"Text\",\"text\":\"" + text + "\"}}", "data");
    }

    /** Asks the room's other member to be close friends, or accepts their request. */
    public void closeFriend(String roomId) {
        call("PUT", "rooms/" + roomId + "/close_friend_requests", null, null, null);
    }

    public void leave(String roomId) {
        call("DELETE", "rooms/" + roomId, null, null, null);
    }

    /**
     * One request as this user. With filePart "data", the JSON goes as the multipart "data" part;
     * with another part name, the JSON goes as "data" and a small file as that part; without one,
     * the JSON (if any) is the body.
     */
    public JsonObject call(String method, String path, Map<String, String> query, String json, String filePart) {
        Map<String, Backend.Part> parts = filePart == null ? Collections.<String, Backend.Part>emptyMap()
                : parts(json, filePart.equals("data") ? null : filePart);
        byte[] body = filePart == null && json != null ? json.getBytes(StandardCharsets.UTF_8) : new byte[0];
        JsonObject reply = body(backend.handle(new Backend.Request(method, path,
                query == null ? Collections.<String, String>emptyMap() : query, token, parts, body)));
        return reply.has("data") && reply.get("data").isJsonObject() ? reply.getAsJsonObject("data") : reply;
    }

    private static Map<String, Backend.Part> parts(String json, String filePart) {
        Map<String, Backend.Part> parts = new HashMap<>();
        parts.put("data", new Backend.Part(null, "application/json", json.getBytes(StandardCharsets.UTF_8)));
        if (filePart != null) {
            parts.put(filePart, new Backend.Part(filePart + ".bin", "application/octet-stream", new byte[]{1, 2, 3}));
        }
        return parts;
    }

    private static JsonObject body(Backend.Response response) {
        String text = new String(response.body, StandardCharsets.UTF_8);
        if (response.status != 200) {
            throw new IllegalStateException(response.status + " " + text);
        }
        return new JsonParser().parse(text).getAsJsonObject();
    }
}
