/*
 * Kind 0 reads an "iceServers" array from a JSON configuration and, when at least one usable entry
 * results, replaces the peer session's ICE server list with WebRTC IceServer objects. An entry's
 * "urls" may be a single string or an array of strings. Null entries and entries whose urls have
 * any other type are skipped. Any other kind formats one element for a collection's string form,
 * printing "(this Collection)" when the element is the collection itself so a self-containing
 * collection does not recurse.
 */
package app.callback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public final class IceServerParser implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;

    public IceServerParser(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object input) {
        try {
            switch (this.kind) {
                case 0: {
                    PeerSession session = (PeerSession) this.target;
                    JSONObject config = (JSONObject) input;
                    // A null config, a missing array or an empty array leaves the session's
                    // servers as they were.
                    JSONArray servers = config != null ? config.optJSONArray("iceServers") : null;
                    if (servers == null || servers.length() == 0) break;
                    ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
                    int serverCount = servers.length();
                    for (int index = 0; index < serverCount; index++) {
                        JSONObject entry = servers.optJSONObject(index);
                        if (entry != null) {
                            List urlList;
                            Object urls = entry.opt("urls");
                            if (urls instanceof JSONArray) {
                                JSONArray urlArray = (JSONArray) urls;
                                kotlin.ranges.IntRange range = kotlin.ranges.RangesKt.until(0, urlArray.length());
                                ArrayList urlStrings = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(range, 10));
                                urlList = urlStrings;
                                Iterator iterator = range.iterator();
                                while (((kotlin.collections.IntIterator) iterator).hasNext()) {
                                    // If getString throws here, the exception leaves invoke and
                                    // ends the parse for every entry, not just this one.
                                    urlStrings.add(urlArray.getString(((kotlin.collections.IntIterator) iterator).nextInt()));
                                }
                            } else if (urls instanceof String) {
                                urlList = kotlin.collections.CollectionsKt.listOf(urls);
                            } else continue;
                            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urlList);
                            // Username and credential are optional; when the keys are absent the
                            // builder is used without them.
                            if (entry.has("username")) {
                                builder.setUsername(entry.getString("username"));
                            }
                            if (entry.has("credential")) {
                                builder.setPassword(entry.getString("credential"));
                            }
                            PeerConnection.IceServer iceServer = builder.createIceServer();
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(iceServer, "createIceServer(...)");
                            iceServers.add(iceServer);
                        }
                    }
                    // If every entry was skipped, the previous list is kept rather than replaced
                    // with an empty one.
                    if (iceServers.isEmpty()) break;
                    session.iceServers = iceServers;
                    break;
                }
                default: {
                    return (kotlin.collections.AbstractCollection) this.target == input ? "(this Collection)" : String.valueOf(input);
                }
            }
            return kotlin.Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
