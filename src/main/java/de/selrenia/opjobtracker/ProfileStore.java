/*
 * Keeps one player profile per UUID under the profiles directory set by init. Each profile has a
 * hand-built JSON meta file that is read back with regexes, and a gzip-compressed binary
 * statistics file. load builds a ProfileData from both files; when no usable binary file exists,
 * it replays the legacy JSON-lines event files and migrates them into that format. append and the
 * mark methods only set the static dirty flags that all calls share, and flush decides from those
 * flags and the throttle timestamps what gets written. saveCompact and loadCompact must handle
 * fields in exactly the same order.
 */
package de.selrenia.opjobtracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ProfileStore {
    /**
     * Matches a whole trimmed legacy line with keys in this fixed order and no whitespace; any
     * other layout fails the match, and the line is skipped.
     */
    private static final Pattern EVENT = Pattern.compile("\\{\\\"ts\\\":(\\d+),\\\"job\\\":\\\"([A-Z_]+)\\\",\\\"money\\\":([-0-9.Ee]+),\\\"xp\\\":([-0-9.Ee]+),\\\"level\\\":(\\d+),\\\"progress\\\":([-0-9.Ee]+)\\}");
    private static final Pattern FISH_EVENT = Pattern.compile("\\{\\\"ts\\\":(\\d+),\\\"catches\\\":(\\d+),\\\"shards\\\":(\\d+),\\\"money\\\":([-0-9.Ee]+)\\}");
    /**
     * These five patterns search anywhere in profile.json and allow whitespace around the colon; a
     * missing key leaves the ProfileData default untouched.
     */
    private static final Pattern HUD = Pattern.compile("\\\"hudEnabled\\\"\\s*:\\s*(true|false)");
    private static final Pattern TIMEOUT = Pattern.compile("\\\"inactivitySeconds\\\"\\s*:\\s*(\\d+)");
    private static final Pattern CREATED = Pattern.compile("\\\"createdAt\\\"\\s*:\\s*(\\d+)");
    private static final Pattern SESSION_STARTED = Pattern.compile("\\\"sessionStartedAt\\\"\\s*:\\s*(\\d+)");
    private static final Pattern SESSION_ELAPSED = Pattern.compile("\\\"sessionElapsedMillis\\\"\\s*:\\s*(\\d+)");
    /**
     * The first two ints of every statistics file; loadCompact rejects the file if either value
     * differs.
     */
    private static final int STATS_MAGIC = 0x4F504A54;
    private static final int STATS_VERSION = 1;
    /**
     * Minimum gap in milliseconds between unforced writes, measured separately from
     * lastMetaSnapshot and lastStatsSnapshot.
     */
    private static final long STATS_SNAPSHOT_INTERVAL = 10_000L;
    /**
     * Shared by every profile passed to these methods; baseDir stays null until init, so load or
     * flush before init throws a NullPointerException on resolve.
     */
    private static Path baseDir;
    private static boolean dirtyMeta;
    private static boolean dirtyStats;
    private static long lastFlush;
    private static long lastMetaSnapshot;
    private static long lastStatsSnapshot;
    private ProfileStore() {}

    /**
     * Fails hard with a RuntimeException when the directory tree cannot be created, since every
     * later path resolves against it.
     */
    public static void init(Path configDir) { baseDir = configDir.resolve("opjobtracker").resolve("profiles"); try { Files.createDirectories(baseDir); } catch (IOException e) { throw new RuntimeException(e); } }

    public static ProfileData load(UUID uuid, String username) {
        Path dir = baseDir.resolve(uuid.toString()); Path meta = dir.resolve("profile.json"); Path compact = dir.resolve("statistics.dat.gz"); Path legacy = dir.resolve("events.jsonl"); Path legacyFisher = dir.resolve("fisher_minigame.jsonl");
        try { Files.createDirectories(dir); } catch (IOException e) { throw new RuntimeException(e); }
        ProfileData p = new ProfileData(uuid, username); boolean hasStoredSessionClock = false;
        // Keys are applied one after another, so a parse error keeps what was read before it and
        // drops the rest. inactivitySeconds is clamped, so a stored 3 becomes 10; a negative
        // elapsed time becomes 0.
        if (Files.isRegularFile(meta)) { try { String json = Files.readString(meta, StandardCharsets.UTF_8); Matcher m=HUD.matcher(json); if(m.find()) p.hudEnabled=Boolean.parseBoolean(m.group(1)); m=TIMEOUT.matcher(json); if(m.find()) p.inactivitySeconds=Math.max(10, Integer.parseInt(m.group(1))); m=CREATED.matcher(json); if(m.find()) p.createdAt=Long.parseLong(m.group(1)); m=SESSION_STARTED.matcher(json); if(m.find()) p.sessionStartedAt=Long.parseLong(m.group(1)); m=SESSION_ELAPSED.matcher(json); if(m.find()){ p.sessionElapsedStoredMillis=Math.max(0L, Long.parseLong(m.group(1))); hasStoredSessionClock=true; } } catch (Exception e) { System.err.println("[OPJobTracker] profile.json konnte nicht gelesen werden: " + e.getMessage()); } }
        // An existing profile.json without a readable sessionElapsedMillis restarts the session
        // clock at now with zero elapsed. With no profile.json, the ProfileData defaults stay.
        if (Files.isRegularFile(meta) && !hasStoredSessionClock) { p.sessionStartedAt=System.currentTimeMillis(); p.sessionElapsedStoredMillis=0L; }
        // Set when statistics come from the binary file or from a finished migration; it decides
        // whether the legacy files are deleted.
        boolean usingCompact=false;
        // A corrupt or unreadable compact file falls back to migrating the legacy event files
        // below. What it filled before failing is cleared, and the file is kept aside.
        if (Files.isRegularFile(compact)) { try { loadCompact(compact,p); usingCompact=true; } catch (Exception e) { System.err.println("[OPJobTracker] Kompaktstatistik konnte nicht gelesen werden: " + e.getMessage()); System.err.println("[OPJobTracker] Versuche vorhandene Legacy-Events als Fallback zu migrieren."); p.jobs.replaceAll((job,t)->new ProfileData.JobTotals()); p.hourly.clear(); for(ProfileData.SessionTotals s:p.sessionJobs.values()) s.clear(); p.sessionCurrentJob=null; p.sessionLastDataAt=0L; p.fisherMinigameTotal.clear(); p.fisherMinigameSession.clear(); p.fisherMinigameHourly.clear(); keepUnreadable(compact); } }
        if (!usingCompact) {
            boolean loadedLegacy=false; boolean legacyFailed=false;
            // Lines that do not parse are skipped silently; finishHistoricalReplay runs only after
            // the whole job log has been read, so a read error skips it and moves the file aside.
            if(Files.isRegularFile(legacy)) { try(BufferedReader r=Files.newBufferedReader(legacy,StandardCharsets.UTF_8)){ String line; while((line=r.readLine())!=null){ JobPayout e=parseEvent(line); if(e!=null) p.applyHistorical(e); } p.finishHistoricalReplay(); loadedLegacy=true;} catch(IOException e){System.err.println("[OPJobTracker] events.jsonl konnte nicht gelesen werden: "+e.getMessage()); legacyFailed=true; keepUnreadable(legacy);}}
            // Fisher lines are replayed without a finishing call; a read failure here also blocks
            // the migration and deletion below.
            if(Files.isRegularFile(legacyFisher)) { try(BufferedReader r=Files.newBufferedReader(legacyFisher,StandardCharsets.UTF_8)){ String line; while((line=r.readLine())!=null){ FisherSale e=parseFisherEvent(line); if(e!=null) p.applyHistorical(e); } loadedLegacy=true;} catch(IOException e){System.err.println("[OPJobTracker] fisher_minigame.jsonl konnte nicht gelesen werden: "+e.getMessage()); legacyFailed=true; keepUnreadable(legacyFisher);}}
            // Legacy files are deleted only after saveCompact succeeds, and only when none failed
            // to read. If it throws, they stay and the migration is retried on the next load.
            if(loadedLegacy&&!legacyFailed){ try { saveCompact(p); usingCompact=true; Files.deleteIfExists(legacy); Files.deleteIfExists(legacyFisher); System.out.println("[OPJobTracker] Alte Event-Dateien erfolgreich in kompakte Stundenstatistik migriert und entfernt."); } catch(Exception e){ System.err.println("[OPJobTracker] Migration konnte nicht abgeschlossen werden; Legacy-Dateien bleiben erhalten: "+e.getMessage()); } }
        } else { try{Files.deleteIfExists(legacy);}catch(IOException ignored){} try{Files.deleteIfExists(legacyFisher);}catch(IOException ignored){} }
        // dirtyMeta is set so the next flush writes the refreshed username and lastSeen.
        // dirtyStats starts false because the statistics match what was just loaded or migrated,
        // and the fresh lastStatsSnapshot delays any unforced statistics write by 10 s.
        p.username=username; p.lastSeen=System.currentTimeMillis(); p.sessionLastActivity=0L; p.resumeSessionClock(p.lastSeen); dirtyMeta=true; dirtyStats=false; lastStatsSnapshot=System.currentTimeMillis(); return p;
    }

    /**
     * Only marks the statistics as dirty and ignores null; the event itself is neither stored nor
     * applied here.
     */
    public static void append(JobPayout event) { if(event!=null) dirtyStats=true; }

    public static void append(FisherSale sale) { if(sale!=null) dirtyStats=true; }

    public static void markMetaDirty() { dirtyMeta=true; }

    public static void markStatsDirty() { dirtyStats=true; }

    /**
     * Throttled to one pass per 2 s unless forced: calls at 0 ms and 1500 ms mean the second
     * returns at once. lastFlush advances even when nothing is written. Meta is also rewritten
     * every 10 s without being dirty, which keeps the stored session elapsed time current.
     * Statistics are written only when dirty. A failed statistics write leaves dirtyStats set so
     * the next pass retries, while saveMeta catches its own errors, so dirtyMeta is cleared either
     * way.
     */
    public static void flush(ProfileData p,boolean force){
        long now=System.currentTimeMillis(); if(!force&&now-lastFlush<2000) return; lastFlush=now;
        boolean snapshotDue = now-lastMetaSnapshot>=STATS_SNAPSHOT_INTERVAL;
        if(p!=null&&(dirtyMeta||force||snapshotDue)){ saveMeta(p); dirtyMeta=false; lastMetaSnapshot=now; }
        if(p!=null&&dirtyStats&&(force||now-lastStatsSnapshot>=STATS_SNAPSHOT_INTERVAL)){ try{ saveCompact(p); dirtyStats=false; lastStatsSnapshot=now; }catch(IOException e){ System.err.println("[OPJobTracker] Kompaktstatistik konnte nicht gespeichert werden: "+e.getMessage()); } }
    }

    /**
     * Only uuid and username are escaped, and a null username is written as an empty string. The
     * elapsed session time is computed at write time, and the file is truncated and rewritten in
     * place rather than through a temporary file.
     */
    private static void saveMeta(ProfileData p){ Path meta=baseDir.resolve(p.uuid.toString()).resolve("profile.json"); String json="{\n  \"schema\": 4,\n  \"uuid\": \""+escape(p.uuid.toString())+"\",\n  \"lastUsername\": \""+escape(p.username)+"\",\n  \"createdAt\": "+p.createdAt+",\n  \"lastSeen\": "+p.lastSeen+",\n  \"sessionStartedAt\": "+p.sessionStartedAt+",\n  \"sessionElapsedMillis\": "+p.sessionElapsedMillis(System.currentTimeMillis())+",\n  \"hudEnabled\": "+p.hudEnabled+",\n  \"inactivitySeconds\": "+p.inactivitySeconds+"\n}\n"; try{Files.writeString(meta,json,StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);}catch(IOException e){System.err.println("[OPJobTracker] Profil konnte nicht gespeichert werden: "+e.getMessage());}}

    // Writes to a temporary file first, then moves it over the target.
    private static void saveCompact(ProfileData p) throws IOException{
        // The temporary file sits in the same directory as the target, so the final move stays on
        // one file system.
        Path directory=baseDir.resolve(p.uuid.toString()); Files.createDirectories(directory); Path target=directory.resolve("statistics.dat.gz"); Path tmp=directory.resolve("statistics.dat.gz.tmp");
        // The try block closes the gzip stream, which writes the gzip trailer, before the move
        // below; if any write throws, the move is skipped and the old target stays.
        try(OutputStream file=Files.newOutputStream(tmp,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING); BufferedOutputStream buffered=new BufferedOutputStream(file,65536); GZIPOutputStream gzip=new GZIPOutputStream(buffered,65536); DataOutputStream out=new DataOutputStream(gzip)){
            out.writeInt(STATS_MAGIC); out.writeInt(STATS_VERSION);
            // Every Job needs an entry in p.jobs, because a missing entry throws a
            // NullPointerException on t.money. Each entry is one ordinal byte plus seven values.
            out.writeInt(Job.values().length); for(Job job:Job.values()){ ProfileData.JobTotals t=p.jobs.get(job); out.writeByte(job.ordinal()); writeJobValues(out,t.money,t.xp,t.activeMillis,t.payouts,t.level,t.progress,t.lastPayout); }
            // Hours are sorted ascending so the file layout does not depend on map iteration
            // order.
            out.writeInt(p.hourly.size()); ArrayList<Long> hours=new ArrayList<>(p.hourly.keySet()); Collections.sort(hours);
            // A null job map is written as a zero count; each bucket holds money, xp, active time
            // and payouts.
            for(Long hour:hours){ EnumMap<Job,ProfileData.Bucket> byJob=p.hourly.get(hour); out.writeLong(hour); out.writeByte(byJob==null?0:byJob.size()); if(byJob!=null) for(Map.Entry<Job,ProfileData.Bucket> e:byJob.entrySet()){ ProfileData.Bucket b=e.getValue(); out.writeByte(e.getKey().ordinal()); out.writeDouble(b.money); out.writeDouble(b.xp); out.writeLong(b.activeMillis); out.writeLong(b.payouts); } }
            out.writeInt(Job.values().length); for(Job job:Job.values()){ ProfileData.SessionTotals s=p.sessionJobs.get(job); out.writeByte(job.ordinal()); writeJobValues(out,s.money,s.xp,s.activeMillis,s.payouts,s.level,s.progress,s.lastPayout); }
            // 255 stands for no current job, and loadCompact maps it back to null.
            out.writeByte(p.sessionCurrentJob==null?255:p.sessionCurrentJob.ordinal()); out.writeLong(p.sessionLastDataAt); writeFisherTotals(out,p.fisherMinigameTotal); writeFisherTotals(out,p.fisherMinigameSession);
            out.writeInt(p.fisherMinigameHourly.size()); ArrayList<Long> fisherHours=new ArrayList<>(p.fisherMinigameHourly.keySet()); Collections.sort(fisherHours);
            for(Long hour:fisherHours){ ProfileData.FisherBucket b=p.fisherMinigameHourly.get(hour); out.writeLong(hour); out.writeLong(b.catches); out.writeLong(b.shards); out.writeDouble(b.money); out.writeLong(b.sales); }
        }
        // An atomic replace is preferred, so a reader never sees a half-written file; when the
        // file system refuses it, a plain replacing move is used.
        try{Files.move(tmp,target,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException unsupported){Files.move(tmp,target,StandardCopyOption.REPLACE_EXISTING);}
    }

    /**
     * Moves a file that could not be read to <name>.unlesbar, so no later save or cleanup replaces
     * or deletes it. An existing .unlesbar file is never replaced; the file then stays in place.
     */
    private static void keepUnreadable(Path file){ try{Files.move(file,file.resolveSibling(file.getFileName()+".unlesbar"));}catch(IOException ignored){} }

    /**
     * Fills p in place, in the same order saveCompact writes. A truncated or mismatched stream
     * throws an IOException, possibly an EOFException, and leaves p partly filled for load to
     * reset.
     */
    private static void loadCompact(Path file,ProfileData p) throws IOException{
        try(InputStream raw=Files.newInputStream(file); BufferedInputStream buffered=new BufferedInputStream(raw,65536); GZIPInputStream gzip=new GZIPInputStream(buffered,65536); DataInputStream in=new DataInputStream(gzip)){
            int magic=in.readInt(); int version=in.readInt(); if(magic!=STATS_MAGIC) throw new IOException("Ung\u00fcltige Statistikdatei"); if(version!=STATS_VERSION) throw new IOException("Nicht unterst\u00fctzte Statistikversion: "+version);
            // Accepts up to eight more entries than there are jobs; with 5 jobs, a count of 13
            // passes and 14 throws. Entries overwrite in place, so jobs not listed keep their
            // current totals, and a repeated job takes its last values.
            int jobCount=checkedCount(in.readInt(),Job.values().length+8,"Jobs"); for(int i=0;i<jobCount;i++){ Job job=readJob(in); readIntoJobTotals(in,p.jobs.get(job)); }
            // The 10,000,000 cap rejects absurd counts from corrupt data before the loop; each
            // per-hour job count is read as an unsigned byte and may not exceed the number of
            // jobs.
            p.hourly.clear(); int hourCount=checkedCount(in.readInt(),10_000_000,"Stunden"); for(int h=0;h<hourCount;h++){ long hour=in.readLong(); int byJobCount=Byte.toUnsignedInt(in.readByte()); if(byJobCount>Job.values().length) throw new IOException("Ung\u00fcltige Job-Bucket-Anzahl"); EnumMap<Job,ProfileData.Bucket> byJob=new EnumMap<>(Job.class); for(int i=0;i<byJobCount;i++){ Job job=readJob(in); ProfileData.Bucket b=new ProfileData.Bucket(); b.money=in.readDouble(); b.xp=in.readDouble(); b.activeMillis=in.readLong(); b.payouts=in.readLong(); byJob.put(job,b); } p.hourly.put(hour,byJob); }
            // Session totals are cleared before filling, unlike the job totals above, so jobs
            // missing from the file end with empty session values.
            int sessionCount=checkedCount(in.readInt(),Job.values().length+8,"Session-Jobs"); for(ProfileData.SessionTotals s:p.sessionJobs.values()) s.clear(); for(int i=0;i<sessionCount;i++){ Job job=readJob(in); readIntoSessionTotals(in,p.sessionJobs.get(job)); }
            // An unknown index other than 255 becomes null instead of failing. sessionLastActivity
            // is reset because activity is never stored in the file.
            int current=Byte.toUnsignedInt(in.readByte()); p.sessionCurrentJob=current==255?null:(current<Job.values().length?Job.values()[current]:null); p.sessionLastActivity=0L; p.sessionLastDataAt=in.readLong(); readFisherTotals(in,p.fisherMinigameTotal); readFisherTotals(in,p.fisherMinigameSession);
            p.fisherMinigameHourly.clear(); int fisherHourCount=checkedCount(in.readInt(),10_000_000,"Fischer-Stunden"); for(int i=0;i<fisherHourCount;i++){ long hour=in.readLong(); ProfileData.FisherBucket b=new ProfileData.FisherBucket(); b.catches=in.readLong(); b.shards=in.readLong(); b.money=in.readDouble(); b.sales=in.readLong(); p.fisherMinigameHourly.put(hour,b); }
        }
    }

    /**
     * Rejects negative counts and counts above max; with max 13, both -1 and 14 throw.
     */
    private static int checkedCount(int value,int max,String label) throws IOException{ if(value<0||value>max) throw new IOException("Ungültige "+label+"-Anzahl: "+value); return value; }
    /**
     * The unsigned read yields 0 to 255; any index at or above the number of jobs throws instead
     * of picking a wrong job.
     */
    private static Job readJob(DataInputStream in) throws IOException{ int index=Byte.toUnsignedInt(in.readByte()); Job[] jobs=Job.values(); if(index>=jobs.length) throw new IOException("Ungültiger Job-Index: "+index); return jobs[index]; }
    /**
     * Layout shared with readIntoJobTotals and readIntoSessionTotals: money, xp, ms, count, level,
     * progress, last, which is 52 bytes before compression.
     */
    private static void writeJobValues(DataOutputStream o,double money,double xp,long ms,long count,int level,double progress,long last) throws IOException{ o.writeDouble(money); o.writeDouble(xp); o.writeLong(ms); o.writeLong(count); o.writeInt(level); o.writeDouble(progress); o.writeLong(last); }
    private static void readIntoJobTotals(DataInputStream i,ProfileData.JobTotals t) throws IOException{ t.money=i.readDouble(); t.xp=i.readDouble(); t.activeMillis=i.readLong(); t.payouts=i.readLong(); t.level=i.readInt(); t.progress=i.readDouble(); t.lastPayout=i.readLong(); }
    private static void readIntoSessionTotals(DataInputStream i,ProfileData.SessionTotals t) throws IOException{ t.money=i.readDouble(); t.xp=i.readDouble(); t.activeMillis=i.readLong(); t.payouts=i.readLong(); t.level=i.readInt(); t.progress=i.readDouble(); t.lastPayout=i.readLong(); }
    /**
     * Five fields, 40 bytes uncompressed, in the order readFisherTotals expects.
     */
    private static void writeFisherTotals(DataOutputStream o,ProfileData.FisherTotals t) throws IOException{ o.writeLong(t.catches); o.writeLong(t.shards); o.writeDouble(t.money); o.writeLong(t.sales); o.writeLong(t.lastSale); }
    private static void readFisherTotals(DataInputStream i,ProfileData.FisherTotals t) throws IOException{ t.catches=i.readLong(); t.shards=i.readLong(); t.money=i.readDouble(); t.sales=i.readLong(); t.lastSale=i.readLong(); }

    /**
     * Pauses the session clock before writing so the stored elapsed time stops at now, then forces
     * both files out past the throttle; with a null profile, flush only advances lastFlush.
     */
    public static void close(ProfileData p) { if(p!=null){ p.pauseSessionClock(System.currentTimeMillis()); dirtyMeta=true; dirtyStats=true; } flush(p,true); }

    /**
     * An unknown job name or an out-of-range number throws inside valueOf or a parse call, and the
     * line then counts as unreadable and returns null.
     */
    private static JobPayout parseEvent(String s){ Matcher m=EVENT.matcher(s.trim()); if(!m.matches()) return null; try{return new JobPayout(Long.parseLong(m.group(1)),Job.valueOf(m.group(2)),Double.parseDouble(m.group(3)),Double.parseDouble(m.group(4)),Integer.parseInt(m.group(5)),Double.parseDouble(m.group(6)));}catch(Exception e){return null;} }

    /**
     * A count too large for a long makes parseLong throw, which also returns null.
     */
    private static FisherSale parseFisherEvent(String s){ Matcher m=FISH_EVENT.matcher(s.trim()); if(!m.matches()) return null; try{return new FisherSale(Long.parseLong(m.group(1)),Long.parseLong(m.group(2)),Long.parseLong(m.group(3)),Double.parseDouble(m.group(4)));}catch(Exception e){return null;} }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
     * not doubled again.
     */
    private static String escape(String s){ return s==null?"":s.replace("\\","\\\\").replace("\"","\\\""); }
}
