// Stand-in for the app's backend: the state it keeps in memory and the answers it gives from it
// (users and logins, soapbox entries, comments, votes, polls, reports, follows, profiles, badges,
// engagements, device tokens, tag votes, shares) plus the news items of the data file news.json.
package backend;

import backend.StandInBackend.Reply;
import backend.StandInBackend.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendState {

    static final String BOT = "Elnovik_AnswerBot";
    static final Pattern BAD_WORDS = Pattern.compile("\\b(damn|crap|idiot|stupid|moron|shit)\\b", Pattern.CASE_INSENSITIVE);
    static final String[] NAMED_TYPES = {"post", "poll", "question", "answer"};
    static final int[] COMMENT_TYPES = {1, 2, 3, 4};

    static class Vote {
        final int dir;
        final long time;
        Vote(int dir, long time) { this.dir = dir; this.time = time; }
    }

    static class User {
        String networkName, userName, displayName = "", serverKey, tagline = "", subsystem = "";
        boolean tosAccepted;
        long bannedUntil, lastActive = System.currentTimeMillis();
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<User> linked = new LinkedHashSet<>();
        final Set<String> migrated = new HashSet<>();
        /** When each engagement that has no time of its own (a badge level, tag votes) was first seen. */
        final Map<String, Long> since = new HashMap<>();
    }

    static class Entry {
        long id, questionID, acceptedAnswer, postTime, updateTime, expiresAt;
        String type, subsystem, mailbox, title = "", body = "";
        User author;
        boolean deleted, visible = true;
        List<String> options = new ArrayList<>();
        final Map<User, Vote> votes = new LinkedHashMap<>();
        final Map<User, String> pollVotes = new LinkedHashMap<>();
        final Map<User, String> readTokens = new HashMap<>();
        final Map<User, Long> pollVoteTimes = new HashMap<>();
        final Set<User> reporters = new HashSet<>();
    }

    static class Comment {
        long id, parentID, itemID, clusterID, postTime;
        int commentType;
        User author;
        String body, displayName;
        boolean deleted;
        final Map<User, Vote> votes = new LinkedHashMap<>();
        final Set<User> reporters = new HashSet<>();
    }

    public final JsonObject news;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Long, Entry> entries = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final Set<String> follows = new LinkedHashSet<>();
    public final Map<Long, String> deviceTokens = new LinkedHashMap<>();
    /** itemID -> how often the item was shared (the app's PUT to the item's page). */
    public final Map<Long, Integer> shares = new LinkedHashMap<>();
    /** itemID -> tag name -> voters in voting order. */
    final Map<Long, Map<String, List<User>>> tagVotes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    // Ids go on from one start to the next in a JVM, as a kept server's do (the app's caches outlive a start).
    private static long nextId = 1000;

    public BackendState(JsonObject news) {
        this.news = news;
    }

    /** The data file: -Dstandin.news, else stubs/src/backend/news.json relative to the working directory. */
    public static JsonObject loadNews() throws IOException {
        String path = System.getProperty("standin.news", "stubs/src/backend/news.json");
        return new JsonParser().parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static JsonObject failure(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", error);
        return o;
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    /** Thrown when credentials don't match a login: answered with HTTP 403. */
    static class Forbidden extends RuntimeException {
        Forbidden() { super("Bad credentials"); }
    }

    // ------------------------------------------------------------------ routing

    public synchronized Reply handle(Request r) {
        try {
            return route(r);
        } catch (Forbidden e) {
            return Reply.json(403, failure("Bad credentials"));
        } catch (IllegalStateException | NumberFormatException | NullPointerException | ClassCastException e) {
            return Reply.json(400, failure("Bad request: " + e.getMessage()));
        }
    }

    private Reply route(Request r) {
        if (!"c".equals(r.host) && !"s".equals(r.host)) return notFound();
        String[] s = r.path.split("/");
        String p = r.path;
        JsonObject body = r.json() != null && r.json().isJsonObject() ? r.json().getAsJsonObject() : new JsonObject();
        if (p.startsWith("api/community/")) return community(r, s, body);
        if (p.startsWith("api/social/")) return social(r, s[2], body);
        if (p.startsWith("api3/") && s.length == 2) return comments(s[1], body, r);
        if (p.startsWith("api/")) return profile(s, body);
        if (p.matches("api7/[^/]+/(add|delete)_android_device_token\\.do")) {
            return deviceToken(s[2].startsWith("delete"), body);
        }
        if (p.matches("social/[^/]+/.*")) return avatar(r, s);
        return StandInBackend.News.serve(this, r, s);
    }

    static Reply notFound() {
        return Reply.json(404, failure("Not found"));
    }

    static Reply json(JsonElement e) {
        return Reply.json(200, e);
    }

    // ------------------------------------------------------------------ users

    static String key(String networkName, String userName) {
        return networkName + ":" + userName;
    }

    private String newKey() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    /** The logged-in user whose networkName, userName and serverKey are in o, else 403. */
    User auth(JsonObject o) {
        User u = o == null ? null : users.get(key(str(o, "networkName"), str(o, "userName")));
        if (u == null || u.serverKey == null || !u.serverKey.equals(str(o, "serverKey"))) throw new Forbidden();
        u.lastActive = System.currentTimeMillis();
        return u;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static long num(JsonObject o, String name) {
        String v = str(o, name);
        return v.isEmpty() ? 0 : Long.parseLong(v);
    }

    User login(JsonObject o) {
        String network = str(o, "networkName");
        String userName = str(o, "userID");
        if (network.isEmpty() || userName.isEmpty()) return null;
        User u = users.get(key(network, userName));
        if (u == null) {
            u = new User();
            u.networkName = network;
            u.userName = userName;
            users.put(key(network, userName), u);
        }
        // A nickname typed for the device identity replaces the old one; a network's name fills an empty one.
        String name = str(o, "displayName");
        if ((u.displayName.isEmpty() || network.equals("AndroidDevice")) && !nameInUse(name, u) && !name.isEmpty()) u.displayName = name;
        u.serverKey = newKey();
        u.subsystem = str(o, "subsystem");
        u.lastActive = System.currentTimeMillis();
        return u;
    }

    boolean nameInUse(String name, User except) {
        for (User other : users.values()) {
            if (other != except && (except == null || !except.linked.contains(other))
                    && !name.isEmpty() && other.displayName.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    static JsonObject identity(User u, boolean withKey) {
        JsonObject o = new JsonObject();
        o.addProperty("networkName", u.networkName);
        o.addProperty("userName", u.userName);
        o.addProperty("displayName", u.displayName);
        if (withKey) o.addProperty("serverKey", u.serverKey);
        return o;
    }

    static boolean bad(String text) {
        return text != null && BAD_WORDS.matcher(text).find();
    }

    // ------------------------------------------------------------------ comments manager (api3/...)

    private Reply comments(String action, JsonObject b, Request r) {
        switch (action) {
            case "login_for_comments.json": {
                if (str(b, "networkName").equals("AndroidDevice")
                        && nameInUse(str(b, "displayName"), users.get(key("AndroidDevice", str(b, "userID"))))) {
                    return json(failure("Display name already in use"));
                }
                User u = login(b);
                if (u == null) return json(failure("No such user"));
                JsonObject o = ok();
                o.addProperty("userName", u.userName);
                o.addProperty("serverKey", u.serverKey);
                o.addProperty("displayName", u.displayName);
                o.addProperty("tosAccepted", u.tosAccepted);
                JsonArray blocked = new JsonArray();
                for (String id : u.blocked) blocked.add(id);
                o.add("blockedUsers", blocked);
                JsonArray ids = new JsonArray();
                ids.add(identity(u, true));
                for (User l : u.linked) {
                    if (l.serverKey == null) l.serverKey = newKey();
                    ids.add(identity(l, true));
                }
                o.add("identities", ids);
                return json(o);
            }
            case "link_identity.json": {
                User anon = auth(b.getAsJsonObject("anonymous"));
                User social = login(b.getAsJsonObject("social"));
                if (social == null) return json(failure("No such user"));
                anon.linked.add(social);
                social.linked.add(anon);
                // The same person: the nickname stays the display name and accepted terms stay accepted.
                if (!anon.displayName.isEmpty()) social.displayName = anon.displayName;
                social.tosAccepted |= anon.tosAccepted;
                JsonObject o = ok();
                o.addProperty("userName", social.userName);
                o.addProperty("serverKey", social.serverKey);
                return json(o);
            }
            case "change_display_name.json": {
                User u = auth(b);
                String name = str(b, "newDisplayName").trim();
                if (name.isEmpty() || bad(name)) return json(failure("Invalid display name"));
                if (nameInUse(name, u)) return json(failure("Display name already in use"));
                u.displayName = name;
                JsonObject o = ok();
                o.addProperty("displayName", name);
                return json(o);
            }
            case "accept_tos.json":
                auth(b).tosAccepted = true;
                return json(ok());
            case "post_comment.json":
                return postComment(auth(b), b);
            case "vote_comment.json": {
                User u = auth(b);
                Comment c = comments.get(num(b, "commentID"));
                if (c == null || c.deleted) return json(failure("No such comment"));
                if (c.author == u) return json(failure("Can't vote on own comment"));
                JsonObject o = castVote(c.votes, u, "up_vote".equals(str(b, "vote")) ? 1 : -1);
                return json(o);
            }
            case "report_comment.json":
            case "delete_comment.json": {
                User u = auth(b);
                Comment c = comments.get(num(b, "commentID"));
                if (c == null || c.deleted) return json(failure("No such comment"));
                if (action.startsWith("report")) {
                    c.reporters.add(u);
                    banIfReported(c.author);
                } else if (c.author != u) {
                    return json(failure("Not the author"));
                } else {
                    c.deleted = true;
                }
                return json(ok());
            }
            case "vote_tag.json":
                return voteTag(b);
            case "block_user.json": {
                User u = auth(b);
                String blocked = str(b, "blockedUser");
                if (blocked.isEmpty()) return json(failure("No user to block"));
                u.blocked.add(blocked);
                return json(ok());
            }
            default:
                return StandInBackend.News.serve(this, r, r.path.split("/"));
        }
    }

    /** Three different users reporting a user's comments ban that user from commenting for a day. */
    private void banIfReported(User author) {
        Set<User> reporters = new HashSet<>();
        for (Comment c : comments.values()) if (c.author == author) reporters.addAll(c.reporters);
        if (reporters.size() >= 3 && author.bannedUntil < System.currentTimeMillis()) {
            author.bannedUntil = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
            for (Comment c : comments.values()) if (c.author == author) c.reporters.clear();
        }
    }

    private Reply postComment(User u, JsonObject b) {
        if (u.bannedUntil > System.currentTimeMillis()) {
            JsonObject o = failure("User is banned");
            o.addProperty("banTime", u.bannedUntil);
            return json(o);
        }
        if (!u.tosAccepted) return json(failure("Terms of service not accepted"));
        String text = str(b, "body").trim();
        if (text.isEmpty()) return json(failure("Body is empty"));
        if (bad(text)) return json(failure("Body contains bad words"));
        Comment c = new Comment();
        c.commentType = (int) num(b, "commentType");
        c.itemID = num(b, "itemID");
        c.clusterID = num(b, "clusterID");
        c.parentID = num(b, b.has("inReplyTo") ? "inReplyTo" : "parentID");
        if (c.commentType == 0 && c.clusterID == 0) c.clusterID = StandInBackend.News.clusterOfItem(this, c.itemID);
        if (c.commentType < 0 || c.commentType > 4) return json(failure("Unknown comment type"));
        if (c.commentType != 0 && entry(NAMED_TYPES[c.commentType - 1], c.itemID) == null) return json(failure("No such entry"));
        if (c.parentID != 0 && (comments.get(c.parentID) == null || comments.get(c.parentID).deleted)) {
            return json(failure("No such comment"));
        }
        c.id = nextId++;
        c.author = u;
        c.body = text;
        c.displayName = u.displayName;
        c.postTime = System.currentTimeMillis();
        comments.put(c.id, c);
        JsonObject o = ok();
        o.add("comment", commentJson(c));
        return json(o);
    }

    /** One vote per user: the same direction again is refused, the other direction moves the vote. */
    static JsonObject castVote(Map<User, Vote> votes, User u, int dir) {
        Vote old = votes.get(u);
        if (old != null && old.dir == dir) return failure("Can't vote twice");
        votes.put(u, new Vote(dir, System.currentTimeMillis()));
        JsonObject o = ok();
        o.addProperty("upVotes", count(votes, 1));
        o.addProperty("downVotes", count(votes, -1));
        return o;
    }

    static int count(Map<User, Vote> votes, int dir) {
        int n = 0;
        for (Vote v : votes.values()) if (v.dir == dir) n++;
        return n;
    }

    JsonObject commentJson(Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("body", c.body);
        o.addProperty("displayName", c.displayName);
        o.addProperty("authorNetwork", c.author.networkName);
        o.addProperty("authorNetworkID", c.author.userName);
        o.addProperty("upVotes", count(c.votes, 1));
        o.addProperty("downVotes", count(c.votes, -1));
        o.addProperty("postTime", c.postTime);
        o.addProperty("inReplyTo", c.parentID);
        o.add("badges", badges(c.author));
        JsonArray replies = new JsonArray();
        for (Comment reply : comments.values()) if (reply.parentID == c.id && !reply.deleted) replies.add(commentJson(reply));
        o.add("replies", replies);
        return o;
    }

    /** Top-level comments (with their replies) of one target, oldest first. */
    JsonArray commentsOf(int commentType, long itemOrClusterID) {
        JsonArray list = new JsonArray();
        for (Comment c : comments.values()) {
            long target = commentType == 0 ? c.clusterID : c.itemID;
            if (!c.deleted && c.parentID == 0 && c.commentType == commentType && target == itemOrClusterID) list.add(commentJson(c));
        }
        return list;
    }

    List<Comment> liveComments(int commentType, long itemID) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (!c.deleted && c.commentType == commentType && c.itemID == itemID && !isUnderDeleted(c)) list.add(c);
        }
        return list;
    }

    private boolean isUnderDeleted(Comment c) {
        for (Comment p = comments.get(c.parentID); p != null; p = comments.get(p.parentID)) if (p.deleted) return true;
        return false;
    }

    // ------------------------------------------------------------------ community (soapbox)

    Entry entry(String type, long id) {
        Entry e = entries.get(id);
        return e != null && !e.deleted && e.type.equals(type) ? e : null;
    }

    static int commentType(String namedType) {
        for (int i = 0; i < NAMED_TYPES.length; i++) if (NAMED_TYPES[i].equals(namedType)) return COMMENT_TYPES[i];
        return -1;
    }

    private Reply community(Request r, String[] s, JsonObject b) {
        String last = s[s.length - 1];
        if (last.equals("get_user_generated_content.json")) return json(feed(s[s.length - 2], r.query.get("mailbox")));
        if (last.equals("get_user_generated_content_for_user.json")) {
            JsonArray list = new JsonArray();
            User u = users.get(key(str(b, "networkName"), str(b, "userName")));
            for (Entry e : newestFirst()) {
                if (u != null && e.author == u && !e.type.equals("answer") && e.subsystem.equals(s[2])) list.add(entryJson(e));
            }
            return json(list);
        }
        if (s.length == 4 && last.equals("cast_vote.json")) return castPollVote(b);
        if (s.length == 4) {
            Entry e = entry(s[2], Long.parseLong(last.replace(".json", "")));
            if (e == null) return json(failure("No such " + s[2]));
            JsonObject o = ok();
            o.add(s[2], entryJson(e));
            if (e.type.equals("question")) o.add("answers", answers(e, null));
            return json(o);
        }
        if (s.length == 7 && s[2].equals("question") && last.equals("accept.json")) {
            return acceptAnswer(auth(b), Long.parseLong(s[3]), Long.parseLong(s[5]));
        }
        if (s.length != 5) return notFound();
        String action = last.replace(".json", "");
        if (action.equals("create")) return create(s[2], s[3], r.query.get("mailbox"), b);
        long id = Long.parseLong(s[3]);
        switch (action) {
            case "results": {
                Entry poll = entry("poll", id);
                if (poll == null) return json(failure("No such poll"));
                if (open(poll) && !poll.readTokens.containsValue(r.query.get("readToken"))) {
                    // The poll itself (to show it and vote), but no votes without a voter's token.
                    JsonObject o = failure("Poll is still open for votes; results need the read token of a vote");
                    o.add("poll", entryJson(poll));
                    return json(o);
                }
                JsonObject o = ok();
                o.add("poll", entryJson(poll));
                o.add("votes", pollVotes(poll));
                return json(o);
            }
            case "comments": {
                int type = commentType(s[2]);
                if (type < 0 || entry(s[2], id) == null) return json(failure("No such " + s[2]));
                JsonObject o = ok();
                o.add("comments", commentsOf(type, id));
                return json(o);
            }
            case "auto_answer":
                return autoAnswer(auth(b), id);
            case "create_answer":
                return createAnswer(auth(b.getAsJsonObject("author")), id, str(b, "answer"));
            default:
                return entryAction(action, s[2], id, b);
        }
    }

    List<Entry> newestFirst() {
        List<Entry> list = new ArrayList<>();
        for (Entry e : entries.values()) if (!e.deleted && e.reporters.size() < 3) list.add(0, e);
        return list;
    }

    private JsonObject feed(String subsystem, String mailbox) {
        Set<String> mailboxes = new LinkedHashSet<>();
        for (JsonElement m : news.getAsJsonArray("mailboxes")) mailboxes.add(m.getAsString());
        JsonArray result = new JsonArray();
        for (Entry e : newestFirst()) {
            if (!e.subsystem.equals(subsystem) || e.type.equals("answer")) continue;
            mailboxes.add(e.mailbox);
            if (mailbox == null || mailbox.equals(e.mailbox)) result.add(entryJson(e));
        }
        JsonObject o = ok();
        JsonArray boxes = new JsonArray();
        for (String m : mailboxes) boxes.add(m);
        o.add("mailboxes", boxes);
        o.add("result", result);
        return o;
    }

    static boolean open(Entry poll) {
        return poll.expiresAt > System.currentTimeMillis();
    }

    private JsonObject pollVotes(Entry poll) {
        JsonObject votes = new JsonObject();
        for (String option : poll.options) {
            int n = 0;
            for (String chosen : poll.pollVotes.values()) if (chosen.equals(option)) n++;
            votes.addProperty(option, n);
        }
        return votes;
    }

    JsonObject entryJson(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty(e.type + "ID", e.id);
        o.addProperty("postTime", e.postTime);
        o.addProperty("updateTime", e.updateTime);
        o.addProperty("upVotes", count(e.votes, 1));
        o.addProperty("downVotes", count(e.votes, -1));
        List<Comment> cs = liveComments(commentType(e.type), e.id);
        Set<User> commentators = new HashSet<>();
        for (Comment c : cs) commentators.add(c.author);
        o.addProperty("commentsCount", cs.size());
        o.addProperty("commentatorsCount", commentators.size());
        o.addProperty("displayName", e.author.displayName);
        o.addProperty("authorNetwork", e.author.networkName);
        o.addProperty("authorNetworkID", e.author.userName);
        o.addProperty("mailbox", e.mailbox);
        o.add("badges", badges(e.author));
        if (!cs.isEmpty()) o.add("comment", commentJson(cs.get(cs.size() - 1)));
        switch (e.type) {
            case "poll":
                o.addProperty("title", e.title);
                JsonArray options = new JsonArray();
                for (String option : e.options) options.add(option);
                o.add("options", options);
                o.addProperty("expirationDate", Math.max(0, TimeUnit.MILLISECONDS.toSeconds(e.expiresAt - System.currentTimeMillis())));
                o.addProperty("totalVotes", e.pollVotes.size());
                break;
            case "answer":
                o.addProperty("questionID", e.questionID);
                o.addProperty("body", e.body);
                Entry q = entries.get(e.questionID);
                o.addProperty("isAccepted", q != null && q.acceptedAnswer == e.id);
                o.addProperty("isVisible", e.visible);
                break;
            default:
                o.addProperty("title", e.title);
                o.addProperty("body", e.body);
                o.addProperty("previewText", e.body);
                if (e.type.equals("question")) {
                    o.addProperty("answers", answers(e, null).size());
                    Entry accepted = entry("answer", e.acceptedAnswer);
                    if (accepted != null) o.add("acceptedAnswer", entryJson(accepted));
                }
        }
        return o;
    }

    /** The question's answers; a hidden (bot) answer only when the viewer is the question's owner. */
    private JsonArray answers(Entry question, User viewer) {
        JsonArray list = new JsonArray();
        for (Entry e : entries.values()) {
            if (!e.deleted && e.type.equals("answer") && e.questionID == question.id
                    && (e.visible || viewer == question.author)) list.add(entryJson(e));
        }
        return list;
    }

    private Reply create(String subsystem, String type, String mailbox, JsonObject b) {
        User u = auth(b.getAsJsonObject("author"));
        JsonObject data = b.getAsJsonObject(type);
        if (data == null || commentType(type) < 0 || type.equals("answer")) return json(failure("Unknown entry type " + type));
        if (mailbox == null || mailbox.isEmpty()) return json(failure("No mailbox"));
        Entry e = new Entry();
        e.type = type;
        e.subsystem = subsystem;
        e.mailbox = mailbox;
        e.author = u;
        String error = fill(e, data);
        if (error != null) return json(failure(error));
        e.id = nextId++;
        e.postTime = e.updateTime = System.currentTimeMillis();
        if (type.equals("poll")) e.expiresAt = e.postTime + TimeUnit.SECONDS.toMillis(num(data, "expirationDate"));
        entries.put(e.id, e);
        JsonObject o = ok();
        o.addProperty(type + "ID", e.id);
        return json(o);
    }

    /** Copies title, body and options into e after the checks; returns the error text or null. */
    private static String fill(Entry e, JsonObject data) {
        String title = str(data, "title").trim();
        String body = str(data, "body").trim();
        if (bad(title)) return "Title contains bad words";
        if (bad(body)) return "Body contains bad words";
        if (title.replace("[TIP]", "").trim().isEmpty()) return "Title is empty";
        if (e.type.equals("poll")) {
            List<String> options = new ArrayList<>();
            if (data.has("options")) for (JsonElement option : data.getAsJsonArray("options")) options.add(option.getAsString().trim());
            for (String option : options) if (bad(option)) return "One of the options contains bad words";
            if (options.size() < 2 || new HashSet<>(options).size() != options.size() || options.contains("")) return "A poll needs two or more distinct options";
            long seconds = num(data, "expirationDate");
            if (seconds <= 0 || seconds > TimeUnit.DAYS.toSeconds(7)) return "Poll length must be up to 7 days";
            e.options = options;
        } else if (e.type.equals("post") && body.isEmpty()) {
            return "Body is empty";
        }
        e.title = title;
        e.body = body;
        return null;
    }

    private Reply entryAction(String action, String type, long id, JsonObject b) {
        Entry e = entry(type, id);
        switch (action) {
            case "edit": {
                User u = auth(b.getAsJsonObject("author"));
                if (e == null) return json(failure("No such " + type));
                if (e.author != u) return json(failure("Not the author"));
                if (type.equals("poll")) return json(failure("Polls can't be edited"));
                if (type.equals("answer")) {
                    String text = str(b, "answer").trim();
                    if (text.isEmpty()) return json(failure("Body is empty"));
                    if (bad(text)) return json(failure("Body contains bad words"));
                    e.body = text;
                } else {
                    String error = fill(e, b.getAsJsonObject(type));
                    if (error != null) return json(failure(error));
                }
                e.updateTime = System.currentTimeMillis();
                return json(ok());
            }
            case "up_vote":
            case "down_vote": {
                User u = auth(b);
                if (e == null) return json(failure("No such " + type));
                if (e.author == u) return json(failure("Can't vote on own entry"));
                return json(castVote(e.votes, u, action.equals("up_vote") ? 1 : -1));
            }
            case "delete": {
                User u = auth(b);
                if (e == null) return json(failure("No such " + type));
                if (e.author != u) return json(failure("Not the author"));
                e.deleted = true;
                return json(ok());
            }
            case "report": {
                User u = auth(b);
                if (e == null) return json(failure("No such " + type));
                e.reporters.add(u);
                return json(ok());
            }
            default:
                return notFound();
        }
    }

    private Reply castPollVote(JsonObject b) {
        User u = auth(b.getAsJsonObject("voter"));
        JsonObject vote = b.getAsJsonObject("vote");
        Entry poll = entry("poll", num(vote, "forPoll"));
        if (poll == null) return json(failure("No such poll"));
        JsonObject o;
        if (poll.pollVotes.containsKey(u)) {
            o = failure("Can't vote twice");
        } else if (!open(poll)) {
            return json(failure("Poll is closed"));
        } else if (!poll.options.contains(str(vote, "option"))) {
            return json(failure("No such option"));
        } else if (poll.author == u) {
            return json(failure("Can't vote on own poll"));
        } else {
            poll.pollVotes.put(u, str(vote, "option"));
            poll.pollVoteTimes.put(u, System.currentTimeMillis());
            poll.readTokens.put(u, newKey());
            o = ok();
            o.add("votes", pollVotes(poll));
        }
        o.addProperty("readToken", poll.readTokens.get(u));
        return json(o);
    }

    private Reply createAnswer(User u, long questionID, String text) {
        Entry q = entry("question", questionID);
        if (q == null) return json(failure("No such question"));
        text = text.trim();
        if (text.isEmpty()) return json(failure("Body is empty"));
        if (bad(text)) return json(failure("Body contains bad words"));
        Entry a = answer(q, u, text);
        a.visible = true;
        JsonObject o = ok();
        o.addProperty("answerID", a.id);
        return json(o);
    }

    private Entry answer(Entry q, User u, String text) {
        Entry a = new Entry();
        a.type = "answer";
        a.id = nextId++;
        a.questionID = q.id;
        a.subsystem = q.subsystem;
        a.mailbox = q.mailbox;
        a.author = u;
        a.body = text;
        a.postTime = a.updateTime = System.currentTimeMillis();
        entries.put(a.id, a);
        return a;
    }

    private Reply acceptAnswer(User u, long questionID, long answerID) {
        Entry q = entry("question", questionID);
        Entry a = entry("answer", answerID);
        if (q == null || a == null || a.questionID != q.id) return json(failure("No such answer"));
        if (q.author != u) return json(failure("Not the author"));
        q.acceptedAnswer = a.id;
        a.visible = true;
        return json(ok());
    }

    /**
     * The answer bot: for the owner's question it offers, once, the accepted (else best voted) answer
     * of the most alike earlier question (shared words of 4+ letters in title and body), kept
     * invisible until the owner accepts it. No alike question with an answer means no bot answer.
     */
    private Reply autoAnswer(User u, long questionID) {
        Entry q = entry("question", questionID);
        if (q == null) return json(failure("No such question"));
        boolean asked = false;
        for (Entry e : entries.values()) asked |= e.type.equals("answer") && e.questionID == q.id && e.author.userName.equals(BOT);
        if (q.author == u && !asked) {
            Set<String> words = words(q.title + " " + q.body);
            Entry best = null;
            int bestScore = 0;
            for (Entry other : entries.values()) {
                if (other.deleted || !other.type.equals("question") || other.id == q.id) continue;
                Set<String> shared = words(other.title + " " + other.body);
                shared.retainAll(words);
                Entry candidate = bestAnswer(other);
                if (candidate != null && shared.size() > bestScore) {
                    best = candidate;
                    bestScore = shared.size();
                }
            }
            if (best != null) {
                User bot = users.get(key("Elnovik", BOT));
                if (bot == null) {
                    bot = new User();
                    bot.networkName = "Elnovik";
                    bot.userName = BOT;
                    bot.displayName = "Answer Bot";
                    users.put(key("Elnovik", BOT), bot);
                }
                answer(q, bot, best.body).visible = false;
            }
        }
        JsonObject o = ok();
        o.add("question", entryJson(q));
        o.add("answers", answers(q, u));
        return json(o);
    }

    private Entry bestAnswer(Entry question) {
        Entry accepted = entry("answer", question.acceptedAnswer);
        if (accepted != null) return accepted;
        Entry best = null;
        for (Entry e : entries.values()) {
            if (e.deleted || !e.type.equals("answer") || e.questionID != question.id || !e.visible) continue;
            if (best == null || count(e.votes, 1) - count(e.votes, -1) > count(best.votes, 1) - count(best.votes, -1)) best = e;
        }
        return best;
    }

    private static Set<String> words(String text) {
        Set<String> set = new HashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (w.length() >= 4) set.add(w);
        return set;
    }

    // ------------------------------------------------------------------ follows

    private Reply social(Request r, String action, JsonObject b) {
        if (action.startsWith("get_follow")) {
            String who = key(r.query.get("networkName"), r.query.get("userName"));
            boolean following = action.equals("get_following.json");
            JsonArray list = new JsonArray();
            for (String pair : follows) {
                String[] ft = pair.split("\\|");
                if ((following ? ft[0] : ft[1]).equals(who)) {
                    User other = users.get(following ? ft[1] : ft[0]);
                    if (other != null) list.add(identity(other, false));
                }
            }
            JsonObject o = new JsonObject();
            o.add(following ? "following" : "followers", list);
            return json(o);
        }
        User from = auth(b.getAsJsonObject("from"));
        JsonObject to = b.getAsJsonObject("to");
        User target = users.get(key(str(to, "networkName"), str(to, "userName")));
        if (target == null) return Reply.json(404, failure("No such user"));
        if (target == from) return Reply.json(400, failure("Can't follow oneself"));
        String pair = key(from.networkName, from.userName) + "|" + key(target.networkName, target.userName);
        if (action.equals("follow.json")) follows.add(pair);
        else if (action.equals("unfollow.json")) follows.remove(pair);
        else return notFound();
        return json(ok());
    }

    // ------------------------------------------------------------------ profiles (api/...)

    private Reply profile(String[] s, JsonObject b) {
        String last = s[s.length - 1];
        if (last.equals("get_personal_profile.json")) {
            User u = users.get(key(str(b, "networkName"), str(b, "userName")));
            if (u == null) return json(failure("No such user"));
            if (!str(b, "serverKey").isEmpty()) auth(b);
            JsonObject o = ok();
            o.add("details", details(u));
            return json(o);
        }
        if (last.equals("get_personal_engagements_feed.json")) {
            User u = auth(b);
            JsonObject o = ok();
            o.add("engagements", engagements(u));
            o.addProperty("adsFree", false); // a stand-in grants no ad removal
            return json(o);
        }
        if (last.equals("update_personal_profile.json")) {
            User u = auth(b);
            String tagline = str(b, "tagline").trim();
            if (bad(tagline)) return Reply.json(400, failure("Tagline contains bad words"));
            u.tagline = tagline;
            return json(ok());
        }
        if (s.length == 4 && s[2].equals("migrate_user_data_from_subsystem")) {
            User u = auth(b);
            String from = s[3].replace(".json", "");
            if (!u.migrated.add(from + ">" + s[1])) return json(ok());
            for (Entry e : entries.values()) if (e.author == u && e.subsystem.equals(from)) e.subsystem = s[1];
            return json(ok());
        }
        return notFound();
    }

    // ------------------------------------------------------------------ badges, points, engagements

    static final String[] BADGE_TYPES = {"reader", "superfan", "commenter", "editor"};
    static final int[] LEVELS = {1, 10, 50};

    /** How much of each badge's activity the user has: all of it (reader), entries, comments and answers, tag votes. */
    int[] activity(User u) {
        int[] a = new int[4];
        for (Entry e : entries.values()) {
            if (e.deleted) continue;
            if (e.author == u) a[e.type.equals("answer") ? 2 : 1]++;
            if (e.votes.containsKey(u) || e.pollVotes.containsKey(u) || e.author == u) a[0]++;
        }
        for (Comment c : comments.values()) {
            if (!c.deleted && c.author == u) a[2]++;
            if (c.votes.containsKey(u) || !c.deleted && c.author == u) a[0]++;
        }
        for (Map<String, List<User>> tags : tagVotes.values()) for (List<User> voters : tags.values()) if (voters.contains(u)) a[3]++;
        a[0] += a[3];
        return a;
    }

    JsonArray badges(User u) {
        int[] a = activity(u);
        JsonArray list = new JsonArray();
        for (int t = 0; t < BADGE_TYPES.length; t++) {
            int level = 0;
            while (level < LEVELS.length && a[t] >= LEVELS[level]) level++;
            if (t == 1) level = Math.min(level, 1);
            if (level == 0) continue;
            JsonObject b = new JsonObject();
            b.addProperty("badgeType", BADGE_TYPES[t]);
            b.addProperty("ownedLevel", level);
            b.addProperty("subsystem", u.subsystem);
            b.addProperty("points", a[t]);
            b.addProperty("totalPointsForNextLevel", level < LEVELS.length && t != 1 ? LEVELS[level] - a[t] : 0);
            b.addProperty("dusty", System.currentTimeMillis() - u.lastActive > TimeUnit.DAYS.toMillis(14));
            list.add(b);
        }
        return list;
    }

    /** 10 per entry, 5 per answer, 2 per comment, and the up votes less the down votes on them. */
    int points(User u) {
        int p = 0;
        for (Entry e : entries.values()) {
            if (e.deleted || e.author != u) continue;
            p += (e.type.equals("answer") ? 5 : 10) + count(e.votes, 1) - count(e.votes, -1);
        }
        for (Comment c : comments.values()) if (!c.deleted && c.author == u) p += 2 + count(c.votes, 1) - count(c.votes, -1);
        return Math.max(0, p);
    }

    JsonObject details(User u) {
        JsonObject o = identity(u, false);
        o.addProperty("tagline", u.tagline);
        o.addProperty("totalPoints", points(u));
        o.add("badges", badges(u));
        return o;
    }

    /**
     * What happened to the user's entries, comments and tags, oldest first (the app reverses the
     * list): votes, poll votes, discussions, replies, tag votes after the user's, and badges. Those
     * first seen in this fetch get the fetch's time.
     */
    JsonArray engagements(User u) {
        long now = System.currentTimeMillis();
        List<JsonObject> list = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (e.deleted || e.author != u) continue;
            int type = commentType(e.type);
            if (!e.votes.isEmpty()) {
                JsonObject d = engagementDetails(e.title.isEmpty() ? e.body : e.title, e.id, type, latest(e.votes));
                d.addProperty("upvotes", count(e.votes, 1));
                d.addProperty("downvotes", count(e.votes, -1));
                d.addProperty("points", count(e.votes, 1) - count(e.votes, -1));
                list.add(engagement("UGC-ENTRY-VOTES", latestTime(e.votes), d));
            }
            if (!e.pollVotes.isEmpty()) {
                long time = 0;
                User last = null;
                for (Map.Entry<User, Long> v : e.pollVoteTimes.entrySet()) if (v.getValue() >= time) { time = v.getValue(); last = v.getKey(); }
                JsonObject d = engagementDetails(e.title, e.id, type, last);
                d.addProperty("pollID", e.id);
                d.addProperty("totalVotes", e.pollVotes.size());
                list.add(engagement("POLL-VOTES", time, d));
            }
            List<Comment> cs = liveComments(type, e.id);
            Comment last = null;
            for (Comment c : cs) if (c.author != u) last = c;
            if (last != null) {
                JsonObject d = engagementDetails(e.title.isEmpty() ? e.body : e.title, e.id, type, last.author);
                d.addProperty("commentId", last.id);
                list.add(engagement("UGC-ENTRY-DISCUSSION", last.postTime, d));
            }
        }
        for (Comment c : comments.values()) {
            if (c.deleted || c.author != u) continue;
            Comment reply = null;
            for (Comment r : comments.values()) if (!r.deleted && r.parentID == c.id && r.author != u) reply = r;
            if (reply != null) {
                JsonObject d = engagementDetails(c.body, c.itemID, c.commentType, reply.author);
                d.addProperty("commentId", reply.id);
                d.addProperty("itemId", c.itemID);
                list.add(engagement("GOT-REPLIES-ON-COMMENT", reply.postTime, d));
            }
            if (!c.votes.isEmpty()) {
                JsonObject d = engagementDetails(c.body, c.itemID, c.commentType, latest(c.votes));
                d.addProperty("commentId", c.id);
                d.addProperty("itemId", c.itemID);
                d.addProperty("upvotes", count(c.votes, 1));
                d.addProperty("downvotes", count(c.votes, -1));
                d.addProperty("points", count(c.votes, 1) - count(c.votes, -1));
                list.add(engagement("GOT-VOTES-ON-COMMENT", latestTime(c.votes), d));
            }
        }
        for (Map.Entry<Long, Map<String, List<User>>> item : tagVotes.entrySet()) {
            for (Map.Entry<String, List<User>> tag : item.getValue().entrySet()) {
                int at = tag.getValue().indexOf(u);
                if (at < 0) continue;
                JsonObject d = engagementDetails(tag.getKey(), item.getKey(), 0, null);
                d.addProperty("itemId", item.getKey());
                d.addProperty("imageName", StandInBackend.News.imageOfItem(news, item.getKey()));
                d.addProperty("upvotesAfterMe", tag.getValue().size() - at - 1);
                list.add(engagement("TAGGED-AN-ITEM", since(u, "tag " + item.getKey() + " " + tag.getKey() + " " + (tag.getValue().size() - at), now), d));
            }
        }
        for (JsonElement b : badges(u)) {
            JsonObject d = b.getAsJsonObject().deepCopy();
            d.addProperty("commentId", -1);
            String type = d.get("dusty").getAsBoolean() ? "BADGE-GOT-DUSTY" : "BADGE-OBTAINED";
            list.add(engagement(type, since(u, type + " " + d.get("badgeType").getAsString() + " " + d.get("ownedLevel").getAsInt(), now), d));
        }
        list.sort((x, y) -> Long.compare(x.get("time").getAsLong(), y.get("time").getAsLong()));
        JsonArray array = new JsonArray();
        for (JsonObject o : list) array.add(o);
        return array;
    }

    private static long since(User u, String key, long now) {
        return u.since.computeIfAbsent(key, k -> now);
    }

    private static JsonObject engagement(String type, long time, JsonObject details) {
        JsonObject o = new JsonObject();
        o.addProperty("engagementType", type);
        o.addProperty("time", time);
        o.add("details", details);
        return o;
    }

    private static JsonObject engagementDetails(String headline, long objectID, int commentType, User first) {
        JsonObject d = new JsonObject();
        d.addProperty("headline", headline);
        d.addProperty("objectID", objectID);
        d.addProperty("objectType", commentType == 0 ? "article" : NAMED_TYPES[commentType - 1]);
        d.addProperty("commentId", -1);
        if (first != null) {
            JsonObject f = new JsonObject();
            f.addProperty("displayName", first.displayName);
            f.addProperty("networkName", first.networkName);
            f.addProperty("networkUserId", first.userName);
            d.add("firstUser", f);
        }
        return d;
    }

    private static User latest(Map<User, Vote> votes) {
        User last = null;
        long time = -1;
        for (Map.Entry<User, Vote> v : votes.entrySet()) if (v.getValue().time >= time) { time = v.getValue().time; last = v.getKey(); }
        return last;
    }

    private static long latestTime(Map<User, Vote> votes) {
        long time = 0;
        for (Vote v : votes.values()) time = Math.max(time, v.time);
        return time;
    }

    // ------------------------------------------------------------------ device tokens, tags, avatars

    /** add_...: registers the device's push token; delete_...: 200 when it was registered, else 404. */
    private Reply deviceToken(boolean delete, JsonObject b) {
        long hash = num(b, "deviceHash");
        String token = str(b, "deviceToken");
        if (delete) {
            if (!token.equals(deviceTokens.get(hash))) return Reply.json(404, failure("No such device token"));
            deviceTokens.remove(hash);
            return json(ok());
        }
        if (token.isEmpty()) return Reply.json(400, failure("No device token"));
        deviceTokens.put(hash, token);
        return json(ok());
    }

    private Reply voteTag(JsonObject b) {
        User u = auth(b);
        String tag = str(b, "tag");
        long itemID = num(b, "itemID");
        if (tag.isEmpty() || StandInBackend.News.clusterOfItem(this, itemID) == 0) return json(failure("No such item"));
        Map<String, List<User>> tags = tagVotes.computeIfAbsent(itemID, k -> new LinkedHashMap<>());
        for (List<User> voters : tags.values()) if (voters.contains(u)) return json(failure("Can't vote twice"));
        tags.computeIfAbsent(tag, k -> new ArrayList<>()).add(u);
        return json(ok());
    }

    /** A square avatar whose colour comes from the user id (the stand-in networks have no pictures). */
    private Reply avatar(Request r, String[] s) {
        String id = s.length > 2 ? s[2] : "";
        if (s.length > 2 && s[2].equals("users")) id = r.query.get("user_id");
        if (s.length > 3 && s[2].equals("people")) id = s[3];
        if (id == null || id.isEmpty()) return notFound();
        String base = r.headers.get(":scheme") + "://" + r.headers.get("host") + "/" + r.host + "/social/" + s[1] + "/" + id + "/picture";
        if (!r.path.endsWith("/picture")) {
            JsonObject o = new JsonObject();
            if (s[1].equals("twitter")) {
                o.addProperty("profile_image_url_https", base);
            } else {
                JsonObject image = new JsonObject();
                image.addProperty("url", base);
                o.add("image", image);
            }
            return json(o);
        }
        return png(96, 96, new Color(0xFF000000 | (id.hashCode() & 0x7F7F7F) | 0x404040));
    }

    static Reply png(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.brighter());
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }
}
