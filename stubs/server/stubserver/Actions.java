/*
 * Stand-in for the cloud server's request handling (part of the stub server, see
 * StubServer.java): finds the user from the access token it issued, runs the Action of the
 * "Request" part against State and answers {"Status":int,"Message":..,"Payload":..}. Status 0 is
 * success; the error codes (constants below) are the ones the app's callers handle.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.State.*;

final class Actions {
    static final int BAD_REQUEST = 400, NOT_FOUND = 404, CORRUPTED = 709, LIMIT = 710, EXPIRED = 714,
            LOGOUT = 2102, UNKNOWN_USER = 2103, WRONG_PASSWORD = 2104, EMAIL_TAKEN = 2105, CRYPTO_ENABLED = 2108,
            CRYPTO_OFF = 2109, NOT_ALLOWED = 2110, TOKEN = 2113, USAGE_LIMIT = 2121, UNPAID = 2122, REMOVED = 21131;
    static final List<Integer> ADMIN_RIGHTS = Arrays.asList(1, 2, 3, 4, 19, 20, 21, 22, 30, 31, 32, 33, 34, 35, 36, 41, 44, 45, 46, 47, 48);
    /** Actions answered without a signed-in user. */
    static final Set<String> PUBLIC = Set.of("LOGIN", "SIGN_UP", "GET_CHANNEL_SHARE", "GET_FOLDER_SHARE", "GET_MEDIA_FOLDER_SHARE", "GET_MEDIA_CHANNEL_SHARE");

    private final State s;

    Actions(State s) {
        this.s = s;
    }

    /** An error answer; Status 0 with a Message and no Payload is the "nothing new" answer of MEDIA_LIKE. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static JsonObject answer(int status, String message, JsonElement payload) {
        JsonObject o = State.obj("Status", status, "Message", message);
        if (payload != null) o.add("Payload", payload);
        return o;
    }

    JsonObject answer(String path, Map<String, StubServer.Part> parts, String auth) throws Exception {
        try {
            JsonObject request = null;
            try {
                request = JsonParser.parseString(new String(parts.get("Request").data, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException noRequest) {
                // the token refresh sends an empty body
            }
            if (path.endsWith("uploadfast")) {
                if (request == null) throw new Fail(BAD_REQUEST, "Request missing");
                return answer(0, "Success", chunk(request, parts.get("files")));
            }
            // The token refresh (ApiEndpoints.refreshTokenUrl) is a POST with no Request part.
            if (request == null || !request.has("Action"))
                return answer(0, "Success", refresh(auth));
            String action = request.get("Action").getAsString();
            JsonObject p = request.has("Payload") && request.get("Payload").isJsonObject() ? request.getAsJsonObject("Payload") : new JsonObject();
            User actor = PUBLIC.contains(action) ? null : authorize(p, auth);
            return answer(0, "Success", run(action, p, parts, actor));
        } catch (Fail f) {
            return answer(f.status, f.getMessage(), null);
        }
    }

    private JsonElement run(String action, JsonObject p, Map<String, StubServer.Part> parts, User u) throws Exception {
        switch (action) {
            case "SIGN_UP": return signUp(p);
            case "LOGIN": return login(p);
            case "SYNC_DATA": return sync(u);
            case "GET_USERS": return users(u, p);
            case "GET_USER_DETAILS": return profile(u);
            case "UPDATE_DEVICE_TOKEN": return deviceToken(u, p);
            case "LOGOUT": return logout(u);
            case "UPDATE_PROFILE": return updateProfile(u, p, parts.get("file"));
            case "REMOVE_MY_ACCOUNT": return removeAccount(u, p);
            case "CREATE_USER": return createUser(u, p);
            case "UPDATE_USER": return updateUser(u, p);
            case "ASSIGN_ROLL_AND_SENT_MAIL": return rights(u, p, true);
            case "REVOKE_ROLL_AND_SENT_MAIL": return rights(u, p, false);
            case "DELETE_USER": return deleteUser(u, p);
            case "GET_CHANNEL_USERS": return channelUsers(u, p);
            case "ADD_CHANNEL_USERS": return addChannelUsers(u, p);
            case "CREATE_CHANNEL_NEW":
            case "UPDATE_CHANNEL_NEW": return saveChannel(u, p, action.startsWith("CREATE"), parts.get("file"));
            case "DELETE_CHANNEL": return deleteChannel(u, p);
            case "CREATE_FOLDER": return createFolder(u, p);
            case "CREATE_FILE_NEW":
            case "CREATE_CIPHER_FILE": return createFile(u, p, parts.get("file"), action.equals("CREATE_CIPHER_FILE"));
            case "CREATE_FILE_NEW_FAST": return createFileFast(u, p);
            case "GET_CHANNEL_MEDIA_CONTENT":
            case "GET_CHANNEL_MEDIA_CONTENT_CIPHER": return content(u, p, action.endsWith("CIPHER"));
            case "DELETE_MULTIPLE_MEDIA": return deleteMedia(u, p);
            case "COPY_MEDIA":
            case "MOVE_MEDIA": return copyOrMove(u, p, action.equals("MOVE_MEDIA"));
            case "MEDIA_LIKE": return like(u, p);
            case "MEDIA_COMMENT": return comment(u, p);
            case "GET_MEDIA_LIKES":
            case "GET_MEDIA_COMMENTS": return feedback(u, p, action.endsWith("LIKES"));
            case "CREATE_CHANNEL_SHARE":
            case "CREATE_FOLDER_SHARE": return createShare(u, p, action.startsWith("CREATE_CHANNEL"));
            case "GET_CHANNEL_SHARE":
            case "GET_FOLDER_SHARE":
            case "GET_MEDIA_FOLDER_SHARE":
            case "GET_MEDIA_CHANNEL_SHARE": return shared(action, p);
            case "GET_SUBSCRIPTION_PLAN_DETAIL":
            case "GET_PLAN_DETAIL": return plans(u);
            case "UPDATE_ORGANIZATION_PLAN": throw new Fail(UNPAID, "The purchase could not be verified");
            case "CHECK_CRYPTO_ENABLED":
            case "ENABLE_CRYPTO": return crypto(u, action.equals("ENABLE_CRYPTO"));
            default: throw new Fail(BAD_REQUEST, "Unknown action " + action);
        }
    }

    // ---- request values

    static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String need(JsonObject p, String key) {
        String v = str(p, key);
        if (v == null || v.trim().isEmpty()) throw new Fail(BAD_REQUEST, key + " missing");
        return v.trim();
    }

    static String opt(JsonObject p, String key, String def) {
        String v = str(p, key);
        return v == null ? def : v;
    }

    static long num(JsonObject p, String key, long def) {
        try {
            String v = str(p, key);
            return v == null || v.isEmpty() ? def : (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean flag(JsonObject p, String key) {
        String v = str(p, key);
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    /** Ids of an array such as [{"Id":5},{"Id":"6"}] (or [5,6]). */
    static List<Integer> ids(JsonObject p, String key) {
        List<Integer> ids = new ArrayList<>();
        if (p.get(key) != null && p.get(key).isJsonArray()) {
            for (JsonElement e : p.getAsJsonArray(key)) {
                JsonElement id = e.isJsonObject() ? e.getAsJsonObject().get("Id") : e;
                if (id != null && id.isJsonPrimitive()) ids.add((int) Double.parseDouble(id.getAsString()));
            }
        }
        return ids;
    }

    // ---- who asks, and what they may reach

    /** The user of the Authorization header (token + length of user id + user id + suffix); Retrofit calls carry none: then the payload's UserId. */
    private User authorize(JsonObject p, String auth) {
        User u;
        if (auth != null && !auth.isEmpty()) {
            Session session = session(auth);
            if (session == null) throw new Fail(LOGOUT, "Invalid access token");
            if (session.expires < System.currentTimeMillis()) throw new Fail(TOKEN, "Access token expired");
            u = s.users.get(session.userId);
        } else {
            u = s.users.get((int) num(p, "UserId", -1));
            if (u == null) throw new Fail(UNKNOWN_USER, "Unknown user");
        }
        if (u.deleted) throw new Fail(LOGOUT, "The account was removed");
        return u;
    }

    private Session session(String auth) {
        if (auth == null || auth.length() < 34 || !Character.isDigit(auth.charAt(32))) return null;
        Session session = s.sessions.get(auth.substring(0, 32));
        int n = auth.charAt(32) - '0';
        if (session == null || auth.length() < 33 + n || !auth.substring(33, 33 + n).equals(String.valueOf(session.userId)))
            return null;
        return session;
    }

    private String newToken(User u) {
        Session session = new Session();
        session.userId = u.id;
        session.expires = System.currentTimeMillis() + State.tokenLifetime();
        String token = s.randomHex(16);
        s.sessions.put(token, session);
        return token;
    }

    private Org org(User u) {
        return s.orgs.get(u.orgId);
    }

    private void admin(User u) {
        if (State.roleId(u) != 1) throw new Fail(NOT_ALLOWED, "Only an administrator may do this");
    }

    private User orgUser(User actor, long id) {
        User u = s.users.get((int) id);
        if (u == null || u.deleted || u.orgId != actor.orgId) throw new Fail(NOT_FOUND, "Unknown user");
        return u;
    }

    /** The one membership row of a channel and user, also when it ended; null when there never was one. */
    private ChannelUser membership(int channelId, int userId) {
        for (ChannelUser cu : s.channelUsers) if (cu.channelId == channelId && cu.userId == userId) return cu;
        return null;
    }

    /** A channel the user belongs to; a removed channel or membership answers 21131 so the app syncs. */
    private Channel channel(User u, long id) {
        Channel c = s.channels.get((int) id);
        if (c == null || c.orgId != u.orgId) throw new Fail(NOT_FOUND, "Unknown channel");
        ChannelUser cu = membership(c.id, u.id);
        if (c.deleted || cu == null || cu.deleted) throw new Fail(REMOVED, "The channel was removed");
        return c;
    }

    private Media item(User u, long id) {
        Media m = s.media.get((int) id);
        if (m == null) throw new Fail(NOT_FOUND, "Unknown media");
        channel(u, m.channelId);
        if (m.deleted) throw new Fail(REMOVED, "The media was removed");
        return m;
    }

    /** The folder a new item goes into: -1 is the channel's top level. */
    private int parent(Channel c, long parentId) {
        if (parentId <= 0) return -1;
        Media folder = s.media.get((int) parentId);
        if (folder == null || !folder.folder || folder.channelId != c.id) throw new Fail(NOT_FOUND, "Unknown folder");
        if (folder.deleted) throw new Fail(REMOVED, "The folder was removed");
        return folder.id;
    }

    // ---- sign-up, login, token refresh, sync

    private JsonElement signUp(JsonObject p) {
        String email = need(p, "Email");
        if (userByEmail(email) != null) throw new Fail(EMAIL_TAKEN, "This email is already registered");
        Org org = s.add(new Org());
        org.name = opt(p, "companyName", need(p, "Name"));
        org.type = opt(p, "OrgType", "Private");
        s.orgs.put(org.id, org);
        User u = newUser(org, p);
        u.password = need(p, "Password");
        u.rights.addAll(ADMIN_RIGHTS);
        return signedIn(u);
    }

    private User newUser(Org org, JsonObject p) {
        User u = s.add(new User());
        u.orgId = org.id;
        u.name = need(p, "Name");
        u.email = need(p, "Email");
        u.mobile = opt(p, "UserMobileNo", "");
        u.company = opt(p, "companyName", org.name);
        u.designation = opt(p, "Designation", "");
        u.cryptoKey = s.randomHex(16);
        s.users.put(u.id, u);
        return u;
    }

    private User userByEmail(String email) {
        for (User u : s.users.values()) if (!u.deleted && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private JsonElement login(JsonObject p) {
        User u = userByEmail(need(p, "Email"));
        if (u == null) throw new Fail(UNKNOWN_USER, "Unknown user");
        if (u.password == null || !u.password.equals(need(p, "Password"))) throw new Fail(WRONG_PASSWORD, "Wrong password");
        return signedIn(u);
    }

    /** The login answer: the user, a new access token, the user's crypto key, the organisation and its plan. */
    private JsonObject signedIn(User u) {
        JsonObject o = s.userJson(u, 0);
        o.addProperty("AccessToken", newToken(u));
        o.addProperty("CryptoKey", u.cryptoKey);
        o.addProperty("OrgType", org(u).type);
        o.add("currentPlan", s.planJson(org(u)));
        return o;
    }

    /** The refresh is signed with the stored, expired token; one this server issued gets a new one. */
    private JsonElement refresh(String auth) {
        Session session = session(auth);
        if (session == null) throw new Fail(LOGOUT, "Invalid access token");
        User u = s.users.get(session.userId);
        if (u.deleted) throw new Fail(LOGOUT, "The account was removed");
        return State.obj("AccessToken", newToken(u));
    }

    /** Everything the user sees, each row as added: the channels they belong to with their members and media, and the organisation's users. */
    private JsonElement sync(User u) {
        JsonArray channels = new JsonArray(), channelUsers = new JsonArray(), media = new JsonArray(), files = new JsonArray(), users = new JsonArray();
        for (ChannelUser mine : s.channelUsers) {
            Channel c = s.channels.get(mine.channelId);
            if (mine.userId != u.id || mine.deleted || c.deleted) continue;
            channels.add(s.channelJson(c, 1));
            for (ChannelUser cu : s.channelUsers)
                if (cu.channelId == c.id && !cu.deleted) channelUsers.add(s.channelUserJson(cu));
            for (Media m : s.media.values()) {
                if (m.channelId != c.id || m.deleted) continue;
                media.add(s.mediaJson(m, 1));
                if (!m.folder) files.add(State.obj("ChannelId", c.id, "MediaId", m.id, "SyncType", 1));
            }
        }
        for (User x : s.users.values()) if (x.orgId == u.orgId && !x.deleted) users.add(s.userJson(x, 1));
        return State.obj("Channels", channels, "ChannelUsers", channelUsers, "Media", media, "ChannelFiles", files, "Users", users,
                "TotalSpaceUsed", s.spaceUsed(u.orgId));
    }

    // ---- users, roles and profile

    private JsonElement users(User u, JsonObject p) {
        String keyword = opt(p, "Keyword", "").toLowerCase();
        JsonArray a = new JsonArray();
        for (User x : s.users.values())
            if (x.orgId == u.orgId && !x.deleted && (x.name.toLowerCase().contains(keyword) || x.email.toLowerCase().contains(keyword))) a.add(s.userJson(x, 0));
        return a;
    }

    private JsonObject profile(User u) throws IOException {
        JsonObject o = s.userJson(u, 0);
        JsonArray meta = new JsonArray();
        for (String picture : s.avatars()) meta.add(State.obj("Value", picture));
        for (String picture : u.pictures) meta.add(State.obj("Value", picture));
        o.add("GetUserMeta", meta);
        return o;
    }

    /** LOGOUT ends the user's sessions and forgets the push token of the device. */
    private JsonElement logout(User u) {
        s.sessions.values().removeIf(session -> session.userId == u.id);
        u.deviceToken = null;
        return null;
    }

    /** The push token of the user's device (FCMInstanceIdService); the one sent last replaces the one before. */
    private JsonElement deviceToken(User u, JsonObject p) {
        u.deviceToken = need(p, "DeviceToken");
        return null;
    }

    private JsonElement updateProfile(User u, JsonObject p, StubServer.Part picture) throws IOException {
        u.name = opt(p, "Name", u.name);
        u.address = opt(p, "Address", u.address);
        u.mobile = opt(p, "UserMobileNo", u.mobile);
        u.company = opt(p, "companyName", u.company);
        if (picture != null && picture.data.length > 0) {
            u.picture = s.link(s.save(picture.data), picture.fileName);
            u.pictures.add(u.picture);
        } else if (str(p, "AvatarUrl") != null) {
            if (!u.pictures.contains(str(p, "AvatarUrl")) && !s.avatars().contains(str(p, "AvatarUrl"))) throw new Fail(NOT_FOUND, "Unknown avatar");
            u.picture = str(p, "AvatarUrl");
        }
        s.touch(u);
        return profile(u);
    }

    private JsonElement removeAccount(User u, JsonObject p) {
        u.deleteReason = opt(p, "Singlereasion", "") + " " + opt(p, "OptionalReason", "");
        removeUser(u);
        return State.obj("Id", u.id);
    }

    /** A removed user's memberships end; a request with their token then answers 2102. */
    private void removeUser(User u) {
        s.delete(u);
        for (ChannelUser cu : s.channelUsers) if (cu.userId == u.id && !cu.deleted) s.delete(cu);
    }

    private JsonElement createUser(User actor, JsonObject p) {
        admin(actor);
        if (userByEmail(need(p, "Email")) != null) throw new Fail(EMAIL_TAKEN, "This email is already registered");
        int count = 0;
        for (User x : s.users.values()) if (x.orgId == actor.orgId && !x.deleted) count++;
        if (count >= (Integer) s.plan(org(actor))[3]) throw new Fail(USAGE_LIMIT, "The plan allows no more users");
        User u = newUser(org(actor), p);
        u.password = str(p, "Password");
        return s.userJson(u, 1);
    }

    private JsonElement updateUser(User actor, JsonObject p) {
        admin(actor);
        User u = orgUser(actor, num(p, "Id", -1));
        u.name = opt(p, "Name", u.name);
        u.designation = opt(p, "Designation", u.designation);
        u.mobile = opt(p, "UserMobileNo", u.mobile);
        s.touch(u);
        return s.userJson(u, 2);
    }

    /** ASSIGN adds the rights sent, REVOKE takes them away; the role follows from the rights. No mail is sent. */
    private JsonElement rights(User actor, JsonObject p, boolean assign) {
        admin(actor);
        User u = orgUser(actor, num(p, "UserId", -1));
        List<Integer> rights = ids(p, "UserRights");
        if (assign) {
            for (int r : rights) if (!u.rights.contains(r)) u.rights.add(r);
        } else {
            u.rights.removeAll(rights);
        }
        s.touch(u);
        return s.userJson(u, 2);
    }

    private JsonElement deleteUser(User actor, JsonObject p) {
        admin(actor);
        User u = orgUser(actor, num(p, "Id", -1));
        removeUser(u);
        return State.obj("Id", u.id);
    }

    // ---- channels and their users

    private JsonElement channelUsers(User u, JsonObject p) {
        Channel c = channel(u, num(p, "ChannelId", -1));
        JsonArray a = new JsonArray();
        for (ChannelUser cu : s.channelUsers)
            if (cu.channelId == c.id && !cu.deleted) a.add(s.userJson(s.users.get(cu.userId), 0));
        return a;
    }

    /** Sets the channel's members: the users listed (of the same organisation) and always the owner. */
    private void members(Channel c, User actor, List<Integer> add, List<Integer> remove, boolean exact) {
        Set<Integer> wanted = new LinkedHashSet<>();
        for (ChannelUser cu : s.channelUsers) if (cu.channelId == c.id && !cu.deleted && !exact) wanted.add(cu.userId);
        for (int id : add) wanted.add(orgUser(actor, id).id);
        wanted.removeAll(remove);
        wanted.add(c.ownerId);
        for (ChannelUser cu : s.channelUsers)
            if (cu.channelId == c.id && !cu.deleted && !wanted.contains(cu.userId)) s.delete(cu);
        for (int id : wanted) {
            ChannelUser cu = membership(c.id, id);
            if (cu == null) {
                cu = s.add(new ChannelUser());
                cu.channelId = c.id;
                cu.userId = id;
                s.channelUsers.add(cu);
            } else if (cu.deleted) {
                cu.deleted = false;
            }
        }
    }

    private JsonObject channelAnswer(Channel c, long since) {
        JsonArray channels = new JsonArray(), members = new JsonArray();
        channels.add(s.channelJson(c, Math.max(1, c.syncType(since))));
        for (ChannelUser cu : s.channelUsers)
            if (cu.channelId == c.id && !cu.deleted) members.add(s.channelUserJson(cu));
        return State.obj("Channels", channels, "ChannelUsers", members);
    }

    private JsonElement addChannelUsers(User u, JsonObject p) {
        Channel c = channel(u, num(p, "ChannelId", -1));
        long since = s.revision;
        members(c, u, ids(p, "Users"), new ArrayList<>(), true);
        return channelAnswer(c, since);
    }

    private JsonElement saveChannel(User u, JsonObject p, boolean create, StubServer.Part image) throws IOException {
        long since = s.revision;
        Channel c;
        if (create) {
            if (flag(p, "IsCipher") && s.cryptoExpired(org(u))) throw new Fail(CRYPTO_OFF, "Crypto channels are not enabled or have expired");
            c = s.add(new Channel());
            c.orgId = u.orgId;
            c.ownerId = u.id;
            c.cipher = flag(p, "IsCipher");
            s.channels.put(c.id, c);
        } else {
            c = channel(u, num(p, "ChannelId", -1));
            s.touch(c);
        }
        c.name = need(p, "Name");
        if (image != null && image.data.length > 0) c.image = s.link(s.save(image.data), image.fileName);
        members(c, u, ids(p, "UsersToAssign"), ids(p, "UsersToRemove"), false);
        return channelAnswer(c, since);
    }

    private JsonElement deleteChannel(User u, JsonObject p) {
        Channel c = channel(u, num(p, "ChannelId", num(p, "Id", -1)));
        if (c.ownerId != u.id && State.roleId(u) != 1) throw new Fail(NOT_ALLOWED, "Only the owner or an administrator may delete a channel");
        s.delete(c);
        for (Media m : s.media.values()) if (m.channelId == c.id && !m.deleted) s.delete(m);
        return State.obj("Id", c.id);
    }

    // ---- folders and files

    private JsonElement createFolder(User u, JsonObject p) {
        Channel c = channel(u, num(p, "ChannelId", -1));
        Media m = s.add(new Media());
        m.channelId = c.id;
        m.parentId = parent(c, num(p, "ParentId", -1));
        m.name = need(p, "Name");
        m.folder = true;
        m.cipher = c.cipher;
        m.userId = u.id;
        m.mime = "folder";
        s.media.put(m.id, m);
        return s.changes(List.of(m), s.revision - 1, u.orgId);
    }

    /** Stores a new file (its first version) within the plan's limits. */
    private JsonObject storeFile(User u, JsonObject p, Path file, long size, boolean cipher) {
        Channel c = channel(u, num(p, "ChannelId", -1));
        int parentId = parent(c, num(p, "ParentId", -1));
        Org org = org(u);
        if (size > (Long) s.plan(org)[1]) throw new Fail(LIMIT, "The file is larger than the plan allows");
        if (s.spaceUsed(org.id) + size > (Long) s.plan(org)[2]) throw new Fail(LIMIT, "The storage of the plan is full");
        if ((cipher || c.cipher) && s.cryptoExpired(org)) throw new Fail(EXPIRED, "Crypto channels are not enabled or have expired");
        long since = s.revision;
        Media m = s.add(new Media());
        m.channelId = c.id;
        m.parentId = parentId;
        m.userId = u.id;
        m.cipher = cipher || c.cipher;
        s.media.put(m.id, m);
        m.name = need(p, "Name");
        m.mime = opt(p, "MimeType", "application/octet-stream");
        Version v = s.add(new Version());
        v.mediaId = m.id;
        v.userId = u.id;
        v.size = size;
        v.file = file;
        m.versions.add(v);
        return s.changes(List.of(m), since, org.id);
    }

    private JsonElement createFile(User u, JsonObject p, StubServer.Part part, boolean cipher) throws Exception {
        if (part == null) throw new Fail(BAD_REQUEST, "file missing");
        if (s.corruptNextFile && part.data.length > 0) {
            s.corruptNextFile = false;
            part.data[0] ^= 1;
        }
        // A cipher upload carries Hash = SHA-256 over the cipher bytes and the Timestamp; bytes that do not match are corrupted.
        if (cipher && !sha256(new ByteArrayInputStream(part.data), need(p, "Timestamp")).equalsIgnoreCase(need(p, "Hash")))
            throw new Fail(CORRUPTED, "The file arrived corrupted");
        if (str(p, "MimeType") == null && part.contentType != null) p.addProperty("MimeType", part.contentType);
        return storeFile(u, p, s.save(part.data), part.data.length, cipher);
    }

    private JsonElement createFileFast(User u, JsonObject p) {
        Upload up = s.uploads.get(need(p, "FileUID"));
        if (up == null || up.merged == null || up.orgId != u.orgId) throw new Fail(NOT_FOUND, "Unknown upload");
        if (num(p, "FileSize", up.size) != up.size) throw new Fail(CORRUPTED, "The file size does not match the upload");
        JsonObject o = storeFile(u, p, up.merged, up.size, false);
        s.uploads.remove(need(p, "FileUID"));
        return o;
    }

    /** An "uploadfast" chunk (IsCompleted false) is kept under UploadUid and ChunkIndex; the merge joins chunks 0..TotalChunks-1 cut to TotalFileSize, or answers 206 with the first index it lacks. */
    private JsonElement chunk(JsonObject meta, StubServer.Part part) throws IOException {
        String uid = need(meta, "UploadUid");
        Org org = s.orgs.get((int) num(meta, "Org_Id", -1));
        if (org == null) throw new Fail(NOT_FOUND, "Unknown organisation");
        Upload up = s.uploads.get(uid);
        if (up == null) {
            up = new Upload();
            up.orgId = org.id;
            s.uploads.put(uid, up);
        }
        int index = (int) num(meta, "ChunkIndex", 0);
        if (!flag(meta, "IsCompleted")) {
            if (part == null) throw new Fail(BAD_REQUEST, "files missing");
            if (s.lostChunk != null && s.lostChunk == index) {
                s.lostChunk = null;
                return null;
            }
            // A chunk short of its ChunkSize is not kept: the merge asks for it again.
            if (part.data.length == num(meta, "ChunkSize", -1)) {
                if (up.chunks.containsKey(index)) Files.delete(up.chunks.get(index));
                up.chunks.put(index, s.save(part.data));
            }
            return null;
        }
        if (up.merged != null) return null;
        int total = (int) num(meta, "TotalChunks", 0);
        long size = num(meta, "TotalFileSize", 0);
        for (int i = 0; i < total; i++) if (!up.chunks.containsKey(i)) throw new Fail(206, String.valueOf(i));
        Path merged = s.save(new byte[0]);
        try (OutputStream out = Files.newOutputStream(merged)) {
            for (int i = 0; i < total; i++) Files.copy(up.chunks.get(i), out);
        }
        if (Files.size(merged) < size) {
            up.chunks.remove(total - 1);
            throw new Fail(206, String.valueOf(total - 1));
        }
        try (RandomAccessFile f = new RandomAccessFile(merged.toFile(), "rw")) {
            f.setLength(size);
        }
        for (Path chunk : up.chunks.values()) Files.deleteIfExists(chunk);
        up.chunks.clear();
        up.merged = merged;
        up.size = size;
        return null;
    }

    /** The link of a file version; the cipher variant adds a timestamp and the hash over the served bytes and it. */
    private JsonElement content(User u, JsonObject p, boolean cipher) throws Exception {
        Media m = item(u, num(p, "MediaId", -1));
        if (m.folder) throw new Fail(NOT_FOUND, "A folder has no content");
        Version v = m.current();
        long versionId = num(p, "VersionId", -1);
        for (Version x : m.versions) if (x.id == versionId) v = x;
        Org org = org(u);
        if (m.cipher && org.cryptoFrom >= 0 && System.currentTimeMillis() > org.cryptoFrom + State.TRIAL + State.GRACE)
            throw new Fail(EXPIRED, "Crypto channels have expired");
        String url = s.link(v.file, m.name);
        if (!cipher) return new JsonPrimitive(url);
        String timestamp = String.valueOf(System.currentTimeMillis());
        try (InputStream in = Files.newInputStream(v.file)) {
            return State.obj("TokenCipher", url, "timestamp", timestamp, "Hash", sha256(in, timestamp));
        }
    }

    /** Deletes the media listed (a folder with its content); one already gone answers 21131 once the rest are deleted. */
    private JsonElement deleteMedia(User u, JsonObject p) {
        long since = s.revision;
        List<Media> deleted = new ArrayList<>();
        boolean missing = false;
        for (int id : ids(p, "Medias")) {
            try {
                deleteTree(item(u, id), deleted);
            } catch (Fail f) {
                missing = true;
            }
        }
        if (missing) throw new Fail(REMOVED, "Some media were removed already");
        return s.changes(deleted, since, u.orgId);
    }

    private void deleteTree(Media m, List<Media> deleted) {
        s.delete(m);
        deleted.add(m);
        for (Media child : s.media.values()) if (child.parentId == m.id && !child.deleted) deleteTree(child, deleted);
    }

    /** Copies the media listed (a folder with its content) to TargetChannelId / TargetParentId, or moves them there. */
    private JsonElement copyOrMove(User u, JsonObject p, boolean move) {
        Channel target = channel(u, num(p, "TargetChannelId", -1));
        int parentId = parent(target, num(p, "TargetParentId", -1));
        long since = s.revision;
        List<Media> changed = new ArrayList<>();
        for (int id : ids(p, "Medias")) {
            Media m = item(u, id);
            for (int f = parentId; f > 0; f = s.media.get(f).parentId)
                if (f == m.id) throw new Fail(BAD_REQUEST, "A folder cannot go into itself");
            if (move) moveTree(m, target.id, parentId, changed);
            else copyTree(u, m, target.id, parentId, changed);
        }
        return s.changes(changed, since, u.orgId);
    }

    private void moveTree(Media m, int channelId, int parentId, List<Media> changed) {
        m.channelId = channelId;
        m.parentId = parentId;
        s.touch(m);
        changed.add(m);
        for (Media child : s.media.values()) if (child.parentId == m.id && !child.deleted) moveTree(child, channelId, m.id, changed);
    }

    /** The copy holds the current version's bytes as its first version. */
    private void copyTree(User u, Media m, int channelId, int parentId, List<Media> changed) {
        Media c = s.add(new Media());
        c.channelId = channelId;
        c.parentId = parentId;
        c.userId = u.id;
        c.name = m.name;
        c.mime = m.mime;
        c.folder = m.folder;
        c.cipher = m.cipher;
        if (m.current() != null) {
            Version v = s.add(new Version());
            v.mediaId = c.id;
            v.userId = u.id;
            v.size = m.current().size;
            v.file = m.current().file;
            c.versions.add(v);
        }
        s.media.put(c.id, c);
        changed.add(c);
        for (Media child : new ArrayList<>(s.media.values())) if (child.parentId == m.id && !child.deleted) copyTree(u, child, channelId, c.id, changed);
    }

    // ---- likes and comments

    private JsonElement like(User u, JsonObject p) {
        Media m = item(u, num(p, "MediaId", -1));
        for (Like l : s.likes)
            if (l.mediaId == m.id && l.userId == u.id && !l.deleted) throw new Fail(0, "UserLike Object is Empty");
        Like l = s.add(new Like());
        l.mediaId = m.id;
        l.userId = u.id;
        s.likes.add(l);
        return s.likeJson(l);
    }

    private JsonElement comment(User u, JsonObject p) {
        Media m = item(u, num(p, "MediaId", -1));
        Comment c = s.add(new Comment());
        c.mediaId = m.id;
        c.userId = u.id;
        c.text = need(p, "Comment");
        s.comments.add(c);
        return s.commentJson(c);
    }

    private JsonElement feedback(User u, JsonObject p, boolean likes) {
        Media m = item(u, num(p, "MediaId", -1));
        JsonArray a = new JsonArray();
        if (likes) {
            for (Like l : s.likes) if (l.mediaId == m.id && !l.deleted) a.add(s.likeJson(l));
        } else {
            for (Comment c : s.comments) if (c.mediaId == m.id && !c.deleted) a.add(s.commentJson(c));
        }
        return a;
    }

    // ---- share links

    /** A link to channels (Channels) or to media of one channel (ChannelId, Medias); the answer's Payload is {Url}. */
    private JsonElement createShare(User u, JsonObject p, boolean channels) {
        Share share = new Share();
        String guid = s.randomHex(16);
        if (channels) {
            for (int id : ids(p, "Channels")) share.channelIds.add(channel(u, id).id);
        } else {
            share.channelId = channel(u, num(p, "ChannelId", -1)).id;
            for (int id : ids(p, "Medias")) {
                if (item(u, id).channelId != share.channelId) throw new Fail(NOT_FOUND, "Unknown media");
                share.mediaIds.add(id);
            }
        }
        if (share.channelIds.isEmpty() && share.mediaIds.isEmpty()) throw new Fail(BAD_REQUEST, "Nothing to share");
        s.shares.put(guid, share);
        return State.obj("Url", s.baseUrl + (channels ? "sharechannel/" : "sharefolder/" + share.channelId + "/") + guid);
    }

    /** A share link's channels or media, or the items of a channel or folder inside a share. */
    private JsonElement shared(String action, JsonObject p) {
        JsonArray a = new JsonArray();
        if (action.equals("GET_CHANNEL_SHARE") || action.equals("GET_FOLDER_SHARE")) {
            Share share = s.shares.get(need(p, "UnicGuid"));
            boolean channels = action.equals("GET_CHANNEL_SHARE");
            if (share == null || channels == share.channelIds.isEmpty()) throw new Fail(NOT_FOUND, "Unknown share link");
            for (int id : share.channelIds) if (!s.channels.get(id).deleted) a.add(s.channelJson(s.channels.get(id), 0));
            for (int id : share.mediaIds) if (!s.media.get(id).deleted) a.add(s.mediaJson(s.media.get(id), 0));
            return a;
        }
        long parentId = num(p, "ParentId", -1);
        if (parentId > 0) {
            Media folder = s.media.get((int) parentId);
            if (folder == null || folder.deleted || !folder.folder || !isShared(folder.channelId, folder.id)) throw new Fail(NOT_FOUND, "Not shared");
            return children(folder.channelId, folder.id, a);
        }
        int channelId = (int) num(p, "ChannelId", -1);
        if (!isShared(channelId, -1)) throw new Fail(NOT_FOUND, "Not shared");
        return children(channelId, -1, a);
    }

    private JsonArray children(int channelId, int parentId, JsonArray a) {
        if (s.channels.get(channelId).deleted) throw new Fail(REMOVED, "Removed");
        for (Media m : s.media.values()) if (m.channelId == channelId && m.parentId == parentId && !m.deleted) a.add(s.mediaJson(m, 0));
        return a;
    }

    /** Whether a share covers this channel, or this folder itself or through one of its parents. */
    private boolean isShared(int channelId, int folderId) {
        Channel c = s.channels.get(channelId);
        if (c == null || c.deleted) return false;
        for (Share share : s.shares.values()) {
            if (share.channelIds.contains(channelId)) return true;
            for (int id = folderId; id > 0; id = s.media.get(id).parentId) if (share.mediaIds.contains(id)) return true;
        }
        return false;
    }

    // ---- plan, subscription and crypto state

    private JsonElement plans(User u) {
        JsonObject o = State.obj("currentPlan", s.planJson(org(u)));
        JsonArray plans = new JsonArray();
        for (Object[] plan : State.PLANS)
            plans.add(State.obj("Asscociated_Plan", plan[0], "Filesize", String.valueOf(plan[1]), "TotalFilesize", plan[2]));
        o.add("Plans", plans);
        return o;
    }

    /** ENABLE_CRYPTO starts the crypto trial once (2108 afterwards); both answer the crypto state and the user's key. */
    private JsonElement crypto(User u, boolean enable) {
        Org org = org(u);
        if (enable) {
            if (org.cryptoFrom >= 0) throw new Fail(CRYPTO_ENABLED, "Crypto is already enabled");
            org.cryptoFrom = System.currentTimeMillis();
            s.touch(org);
        }
        JsonObject o = s.planJson(org);
        o.addProperty("CryptoKey", u.cryptoKey);
        return o;
    }

    // ---- hashes

    /** Lowercase hex SHA-256 over the bytes followed by the UTF-8 bytes of the text, as base.Helper computes it. */
    static String sha256(InputStream in, String text) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        digest.update(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
