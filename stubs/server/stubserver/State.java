/*
 * Stand-in for the cloud server's data store (part of the stub server, see StubServer.java):
 * organisations, users, channels and their members, folders and files with versions, likes,
 * comments, share links, sessions, chunked uploads and file links, in memory; file bytes live in
 * a temp folder. It also renders the rows as the JSON the app's parsers read.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class State {
    static final long DAY = 24L * 60 * 60 * 1000;
    /** Crypto channels are free for TRIAL after ENABLE_CRYPTO; their files stay readable for GRACE more. */
    static final long TRIAL = 30 * DAY, GRACE = 15 * DAY;
    /** Plan id, per-file limit, total quota, users. Organisations stay on the free plan: billing answers unpaid. */
    static final Object[][] PLANS = {
            {"smaccloud.free", 250_000_000L, 2_000_000_000L, 5},
            {"smaccloud.plan1.standard.monthly", 2_000_000_000L, 100_000_000_000L, 50},
            {"smaccloud.plan1.standard.yearly", 2_000_000_000L, 100_000_000_000L, 50},
            {"smaccloud.plan1.crypto.monthly", 2_000_000_000L, 100_000_000_000L, 50},
            {"smaccloud.plan1.crypto.yearly", 2_000_000_000L, 100_000_000_000L, 50}};

    /** How long an access token lives: the system property stubserver.tokenSeconds, else one day. */
    static long tokenLifetime() {
        return Long.getLong("stubserver.tokenSeconds", DAY / 1000) * 1000;
    }

    final String baseUrl;
    final Path dir;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    /** Every change stamps its row with the next revision; an action's answer types its rows by the revision before it. */
    long revision = 0;
    Integer lostChunk;
    boolean corruptNextFile;

    final Map<Integer, Org> orgs = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    final List<ChannelUser> channelUsers = new ArrayList<>();
    final Map<Integer, Media> media = new LinkedHashMap<>();
    final List<Like> likes = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<String, Share> shares = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    private final List<String> avatars = new ArrayList<>();

    static class Row {
        int id;
        long created, changed, createdAt = System.currentTimeMillis(), changedAt = createdAt;
        boolean deleted;

        /** 1 added, 2 updated, 3 deleted since the revision; 0 unchanged. */
        int syncType(long since) {
            if (deleted) return changed > since ? 3 : 0;
            return created > since ? 1 : changed > since ? 2 : 0;
        }
    }

    static class Org extends Row {
        String name, type, plan = "smaccloud.free";
        long cryptoFrom = -1;
    }

    static class User extends Row {
        int orgId;
        String name, email, password, mobile, address = "", company, designation, picture, cryptoKey, deleteReason, deviceToken;
        List<String> pictures = new ArrayList<>();
        List<Integer> rights = new ArrayList<>();
    }

    static class Channel extends Row {
        int orgId, ownerId;
        String name, image;
        boolean cipher;
    }

    static class ChannelUser extends Row {
        int channelId, userId;
    }

    static class Media extends Row {
        int channelId, parentId = -1, userId;
        String name, mime;
        boolean folder, cipher;
        List<Version> versions = new ArrayList<>();

        Version current() {
            return versions.isEmpty() ? null : versions.get(versions.size() - 1);
        }
    }

    static class Version extends Row {
        int mediaId, userId;
        long size;
        Path file;
    }

    static class Like extends Row {
        int mediaId, userId;
    }

    static class Comment extends Row {
        int mediaId, userId;
        String text;
    }

    static class Share {
        int channelId;
        List<Integer> channelIds = new ArrayList<>(), mediaIds = new ArrayList<>();
    }

    static class Session {
        int userId;
        long expires;
    }

    static class Upload {
        int orgId;
        long size;
        Map<Integer, Path> chunks = new HashMap<>();
        Path merged;
    }

    State(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        this.dir = Files.createTempDirectory("stubserver");
    }

    <T extends Row> T add(T row) {
        row.id = nextId++;
        row.created = row.changed = ++revision;
        return row;
    }

    void touch(Row row) {
        row.changed = ++revision;
        row.changedAt = System.currentTimeMillis();
    }

    void delete(Row row) {
        row.deleted = true;
        touch(row);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    Path save(byte[] data) throws IOException {
        return Files.write(Files.createTempFile(dir, "f", ".bin"), data);
    }

    /** A link that anyone holding it can GET: the stored file's random name, then the name to save it under. */
    String link(Path file, String name) {
        return baseUrl + "file/" + file.getFileName() + "/" + URLEncoder.encode(name == null || name.isEmpty() ? "file" : name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The default avatars offered to every user (GET_USER_DETAILS' GetUserMeta): plain squares, made on first use. */
    List<String> avatars() throws IOException {
        if (avatars.isEmpty()) {
            for (Color color : new Color[]{Color.ORANGE, Color.CYAN, Color.MAGENTA}) {
                BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();
                g.setColor(color);
                g.fillRect(0, 0, 96, 96);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                avatars.add(link(save(png.toByteArray()), "avatar.png"));
            }
        }
        return avatars;
    }

    void deleteFiles() {
        File[] files = dir.toFile().listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.toFile().delete();
    }

    // ---- quota, plan and crypto state of an organisation

    Object[] plan(Org org) {
        for (Object[] p : PLANS) if (p[0].equals(org.plan)) return p;
        return PLANS[0];
    }

    long spaceUsed(int orgId) {
        long sum = 0;
        for (Media m : media.values())
            if (!m.deleted && channels.get(m.channelId).orgId == orgId) for (Version v : m.versions) sum += v.size;
        return sum;
    }

    boolean cryptoExpired(Org org) {
        return org.cryptoFrom < 0 || System.currentTimeMillis() > org.cryptoFrom + TRIAL;
    }

    /** The fields of CHECK_CRYPTO_ENABLED, ENABLE_CRYPTO and the plan actions' currentPlan. */
    JsonObject planJson(Org org) {
        boolean on = org.cryptoFrom >= 0;
        return obj("Asscociated_Plan", org.plan, "IsEnableCrypto", on,
                "CtrptoEnableFrom", on ? date(org.cryptoFrom) : "", "CtrptoExpireDate", on ? date(org.cryptoFrom + TRIAL) : "",
                "LastCtrptoDate", on ? date(org.cryptoFrom + TRIAL + GRACE) : null, "PlanExpireOrNot", false,
                "CryptoExpireOrNot", on && cryptoExpired(org),
                "CryptoLastDateExpireOrNot", on && System.currentTimeMillis() > org.cryptoFrom + TRIAL + GRACE,
                "Filesize", String.valueOf(plan(org)[1]), "TotalFilesize", plan(org)[2], "TotalSpaceUsed", spaceUsed(org.id));
    }

    // ---- rows as the app reads them

    /** A JSON object from key, value pairs; a null value stays a JSON null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    /** In sync-style answers a row carries its SyncType: 1 add, 2 update, 3 delete. */
    private static JsonObject typed(JsonObject o, int syncType) {
        if (syncType > 0) o.addProperty("SyncType", syncType);
        return o;
    }

    static int roleId(User u) {
        return u.rights.contains(44) ? 1 : u.rights.contains(1) ? 2 : 3;
    }

    JsonObject userJson(User u, int syncType) {
        JsonArray rights = new JsonArray();
        for (int r : u.rights) rights.add(r);
        return typed(obj("Id", u.id, "Name", u.name, "Email", u.email, "UserMobileNo", u.mobile, "Address", u.address,
                "companyName", u.company, "Organization", orgs.get(u.orgId).name, "Designation", u.designation,
                "DisplayPicture", u.picture, "RoleId", roleId(u), "RoleName", new String[]{"Admin", "Standard", "Viewer"}[roleId(u) - 1],
                "UserRights", rights, "Org_Id", u.orgId), syncType);
    }

    JsonObject channelJson(Channel c, int syncType) {
        return typed(obj("Id", c.id, "Name", c.name, "ImageUrl", c.image, "ThumbnailUrl", c.image, "IsCipher", c.cipher ? 1 : 0,
                "CreatedOn", date(c.createdAt), "User", userJson(users.get(c.ownerId), 0)), syncType);
    }

    JsonObject channelUserJson(ChannelUser cu) {
        return obj("ChannelId", cu.channelId, "UserId", cu.userId);
    }

    /**
     * A folder has the MimeType "folder"; plain files carry a link (cipher bytes go out only with their hash).
     * Every file has a ThumbnailUrl, the link for a picture and "" (none) for the others.
     */
    JsonObject mediaJson(Media m, int syncType) {
        Version v = m.current();
        String url = v == null || m.cipher ? null : link(v.file, m.name);
        return typed(obj("Id", m.id, "ChannelId", m.channelId, "ParentId", m.parentId, "Name", m.name, "MimeType", m.mime,
                "Size", v == null ? 0 : v.size, "Url", url, "ThumbnailUrl", m.folder ? null : m.mime.startsWith("image/") && url != null ? url : "",
                "IsCipher", m.cipher ? 1 : 0, "CurrentVersionId", v == null ? -1 : v.id, "CreatedDate", date(m.createdAt),
                "UpdatedDate", date(m.changedAt), "User", userJson(users.get(m.userId), 0),
                "Version", v == null ? null : typed(obj("Id", v.id, "MediaId", m.id, "User", userJson(users.get(v.userId), 0)), syncType)), syncType);
    }

    JsonObject likeJson(Like l) {
        return obj("Id", l.id, "MediaId", l.mediaId, "UserId", l.userId, "IsLiked", 1, "InsertDate", date(l.createdAt), "User", userJson(users.get(l.userId), 0));
    }

    JsonObject commentJson(Comment c) {
        return obj("Id", c.id, "MediaId", c.mediaId, "UserId", c.userId, "Comment", c.text, "InsertDate", date(c.createdAt), "User", userJson(users.get(c.userId), 0));
    }

    /** The answer of the media actions: the rows they changed, and the space now used. */
    JsonObject changes(List<Media> changed, long since, int orgId) {
        JsonArray m = new JsonArray(), f = new JsonArray();
        for (Media x : changed) {
            int type = Math.max(1, x.syncType(since));
            m.add(mediaJson(x, type));
            if (!x.folder) f.add(typed(obj("ChannelId", x.channelId, "MediaId", x.id), type));
        }
        return obj("Channels", new JsonArray(), "Media", m, "ChannelFiles", f, "TotalSpaceUsed", spaceUsed(orgId));
    }
}
