package stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stub server's rules that the app's chunked upload and ranged download rely on. */
public class StubServerTest {
    private StubServer server;
    private final OkHttpClient client = new OkHttpClient();
    private int orgId, userId;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        JsonObject user = post("User", "{\"Action\":\"SIGN_UP\",\"Payload\":{\"Name\":\"Ann\",\"Email\":\"ann@example.org\",\"Password\":\"pw\"}}", null, null);
        orgId = user.getAsJsonObject("Payload").get("Org_Id").getAsInt();
        userId = user.getAsJsonObject("Payload").get("Id").getAsInt();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JsonObject post(String path, String request, String partName, byte[] data) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("Request", request);
        if (data != null) body.addFormDataPart(partName, "x", RequestBody.create(null, data));
        try (Response response = client.newCall(new Request.Builder().url(server.baseUrl() + path).post(body.build()).build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    private int chunk(int index, boolean merge, byte[] data) throws Exception {
        String meta = "{\"UploadUid\":\"u1\",\"FileName\":\"f\",\"ChunkIndex\":" + index + ",\"TotalChunks\":2,\"TotalFileSize\":9,"
                + "\"IsCompleted\":" + merge + ",\"ChunkSize\":" + (data == null ? 5 : data.length) + ",\"Org_Id\":" + orgId + "}";
        return post("uploadfast", meta, "files", data).get("Status").getAsInt();
    }

    @Test
    public void mergeAnswers206WithTheMissingChunkUntilItArrives() throws Exception {
        server.loseChunk(1);
        assertEquals(0, chunk(0, false, "01234".getBytes()));
        assertEquals(0, chunk(1, false, "5678\0".getBytes()));
        JsonObject merge = post("uploadfast", "{\"UploadUid\":\"u1\",\"ChunkIndex\":0,\"TotalChunks\":2,\"TotalFileSize\":9,\"IsCompleted\":true,\"Org_Id\":" + orgId + "}", null, null);
        assertEquals(206, merge.get("Status").getAsInt());
        assertEquals("1", merge.get("Message").getAsString());
        assertEquals(0, chunk(1, false, "5678\0".getBytes()));
        assertEquals(0, chunk(1, true, null));
    }

    @Test
    public void rangeRequestAnswers206WithThoseBytes() throws Exception {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        JsonObject channel = post("Channel", "{\"Action\":\"CREATE_CHANNEL_NEW\",\"Payload\":{\"Name\":\"C\",\"UserId\":\"" + userId + "\",\"UsersToAssign\":[]}}", null, null);
        int channelId = channel.getAsJsonObject("Payload").getAsJsonArray("Channels").get(0).getAsJsonObject().get("Id").getAsInt();
        JsonObject file = post("File", "{\"Action\":\"CREATE_FILE_NEW\",\"Payload\":{\"Name\":\"a.bin\",\"UserId\":\"" + userId + "\",\"ChannelId\":\"" + channelId + "\",\"ParentId\":\"-1\"}}", "file", data);
        String url = file.getAsJsonObject("Payload").getAsJsonArray("Media").get(0).getAsJsonObject().get("Url").getAsString();
        try (Response response = client.newCall(new Request.Builder().url(url).header("Range", "bytes=100-199").build()).execute()) {
            assertEquals(206, response.code());
            assertEquals("bytes 100-199/1000", response.header("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(data, 100, 200), response.body().bytes());
        }
    }
}
