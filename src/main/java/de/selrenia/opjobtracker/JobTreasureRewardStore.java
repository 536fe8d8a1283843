/*
 * Records reward chat lines from the game server for the active profile, keeps them in one static
 * list, and saves the list as a gzip binary file in that profile's folder. inspectTrustedGame
 * filters, deduplicates and parses a line, appends it and rewrites the file. Each public query
 * first calls ensureProfile, which swaps the list from disk whenever the active profile's UUID
 * changes, then filters by period in the system default zone. The shared static state is reached
 * only through the synchronized static methods and the private helpers they call.
 */
package de.selrenia.opjobtracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class JobTreasureRewardStore {
    /**
     * Header word checked on load, together with VERSION, before any record is read.
     */
    private static final int MAGIC = 'O'<<24|'P'<<16|'T'<<8|'R';
    private static final int VERSION = 1;
    /**
     * Limits both the in-memory list (the oldest entry is dropped) and the record count accepted
     * from a file.
     */
    private static final int MAX_ENTRIES = 100_000;
    /**
     * Each pattern must match the whole normalized line. Amounts may contain '.' thousands
     * separators, which parseLong strips.
     */
    private static final Pattern MONEY = Pattern.compile(".*OPSUCHT\\s*»\\s*Gewinn:\\s*\\[([0-9.]+)\\$\\].*", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHARDS = Pattern.compile(".*OPSUCHT\\s*»\\s*Gewinn:\\s*\\[([0-9.]+)\\s+OPShards\\].*", Pattern.CASE_INSENSITIVE);
    private static final Pattern XP_BOOSTER = Pattern.compile(".*OPSUCHT\\s*»\\s*Gewinn:\\s*\\[BOOSTER\\s*\\|\\s*Job XP\\]\\s*\\(Job XP\\s+([0-9]+)%,\\s*([0-9]+)m\\).*", Pattern.CASE_INSENSITIVE);
    private static final Pattern MONEY_BOOSTER = Pattern.compile(".*OPSUCHT\\s*»\\s*Gewinn:\\s*\\[BOOSTER\\s*\\|\\s*Jobgeld\\]\\s*\\(Job Geld\\s+([0-9]+)%,\\s*([0-9]+)m\\).*", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the upgrade name, group 2 the XP amount, and group 3 the job name before "-XP".
     */
    private static final Pattern JOB_XP = Pattern.compile(".*OPSUCHT\\s*»\\s*Gewinn:\\s*\\[Upgrade\\s*-\\s*([^\\]]+)\\]\\s*\\(\\+([0-9.]+)\\s+([^-]+)-XP\\).*", Pattern.CASE_INSENSITIVE);
    /**
     * lastRaw and lastRawAt reject the same line arriving twice within 2000 ms.
     */
    private static UUID loadedUuid; private static final ArrayList<Entry> entries=new ArrayList<>(); private static String lastRaw=""; private static long lastRawAt;
    public enum Type{MONEY,OPSHARDS,JOB_XP,XP_BOOSTER,MONEY_BOOSTER}
    /**
     * Boosters carry amount 0, non-boosters carry percent and minutes 0, and a null label is
     * stored as "".
     */
    public static final class Entry{public final long timestamp;public final Type type;public final long amount;public final Job job;public final int percent;public final int minutes;public final String label;Entry(long timestamp,Type type,long amount,Job job,int percent,int minutes,String label){this.timestamp=timestamp;this.type=type;this.amount=amount;this.job=job;this.percent=percent;this.minutes=minutes;this.label=label==null?"":label;}}
    /**
     * boosters counts booster entries; it is not a sum of their amounts.
     */
    public static final class Summary{public long money,shards,jobXp,boosters;}

    private JobTreasureRewardStore(){}

    /**
     * Overlay messages and lines without both markers (checked case-insensitively) are ignored.
     * ensureProfile runs before the duplicate check, so a profile switch resets lastRaw. A line
     * that cannot be parsed, or arrives with no profile, is logged and not stored. Each stored
     * entry rewrites the whole file.
     */
    public static synchronized void inspectTrustedGame(String message, boolean overlay){
        if(overlay||message==null)return; String raw=normalize(message); String up=raw.toUpperCase(Locale.ROOT);
        if(!(up.contains("OPSUCHT")&&up.contains("GEWINN:")))return;
        System.out.println("[OPJobTracker][Jobschatz-Belohnung-DIAG] GAME overlay=false -> \""+raw+"\"");
        ensureProfile();
        // lastRawAt moves only when a line is accepted. Identical lines at 1000, 2500 and 3100 ms
        // keep the first, drop the second, and keep the third, because 3100 - 1000 ≥ 2000.
        long now=System.currentTimeMillis(); if(raw.equals(lastRaw)&&now-lastRawAt<2000){System.out.println("[OPJobTracker][Jobschatz-Belohnung] Doppelcallback verworfen: "+raw);return;} lastRaw=raw;lastRawAt=now;
        Entry e=parse(now,raw); if(e==null){System.out.println("[OPJobTracker][Jobschatz-Belohnung] Unbekanntes Gewinnformat: \""+raw+"\"");return;}
        if(loadedUuid==null){System.err.println("[OPJobTracker][Jobschatz-Belohnung] erkannt, aber kein aktives Profil/UUID verfügbar: "+describe(e));return;}
        entries.add(e); if(entries.size()>MAX_ENTRIES)entries.remove(0); save(); System.out.println("[OPJobTracker][Jobschatz-Belohnung] erfasst: "+describe(e));
    }

    /**
     * Returns a new list sorted newest first.
     */
    public static synchronized List<Entry> entries(Period period,long now){ensureProfile();ArrayList<Entry>r=new ArrayList<>();for(Entry e:entries)if(included(period,e.timestamp,now))r.add(e);r.sort(Comparator.comparingLong((Entry e)->e.timestamp).reversed());return r;}
    public static synchronized Summary summary(Period period,long now){ensureProfile();Summary s=new Summary();for(Entry e:entries){if(!included(period,e.timestamp,now))continue;switch(e.type){case MONEY->s.money+=e.amount;case OPSHARDS->s.shards+=e.amount;case JOB_XP->s.jobXp+=e.amount;case XP_BOOSTER,MONEY_BOOSTER->s.boosters++;}}return s;}
    public static synchronized long jobXp(Job job,Period period,long now){if(job==null)return 0;ensureProfile();long sum=0;for(Entry e:entries)if(e.type==Type.JOB_XP&&e.job==job&&included(period,e.timestamp,now))sum+=e.amount;return sum;}
    /**
     * Every job is preset to 0, so r.get never returns null during the sum.
     */
    public static synchronized Map<Job,Long> jobXpByJob(Period period,long now){ensureProfile();EnumMap<Job,Long>r=new EnumMap<>(Job.class);for(Job j:Job.values())r.put(j,0L);for(Entry e:entries)if(e.type==Type.JOB_XP&&e.job!=null&&included(period,e.timestamp,now))r.put(e.job,r.get(e.job)+e.amount);return r;}

    /**
     * The patterns are tried in order. For job XP, the job is taken from the upgrade name, or
     * failing that from the XP name; if neither resolves, the line counts as an unknown format.
     */
    private static Entry parse(long t,String raw){Matcher m=MONEY.matcher(raw);if(m.matches())return new Entry(t,Type.MONEY,parseLong(m.group(1)),null,0,0,"Geld");m=SHARDS.matcher(raw);if(m.matches())return new Entry(t,Type.OPSHARDS,parseLong(m.group(1)),null,0,0,"OPShards");m=XP_BOOSTER.matcher(raw);if(m.matches())return new Entry(t,Type.XP_BOOSTER,0,null,Integer.parseInt(m.group(1)),Integer.parseInt(m.group(2)),"Job-XP-Booster");m=MONEY_BOOSTER.matcher(raw);if(m.matches())return new Entry(t,Type.MONEY_BOOSTER,0,null,Integer.parseInt(m.group(1)),Integer.parseInt(m.group(2)),"Jobgeld-Booster");m=JOB_XP.matcher(raw);if(m.matches()){Job job=resolveJob(m.group(1));if(job==null)job=resolveJob(m.group(3));if(job==null)return null;return new Entry(t,Type.JOB_XP,parseLong(m.group(2)),job,0,0,job.displayName+"-XP");}return null;}
    /**
     * Tries exact folded matches against serverName, displayName and the enum name first, then
     * keyword matches. For example, "Holzfäller" folds to "HOLZFAELLER" before comparing.
     */
    private static Job resolveJob(String input){if(input==null)return null;String q=fold(input);for(Job j:Job.values())if(fold(j.serverName).equals(q)||fold(j.displayName).equals(q)||fold(j.name()).equals(q))return j;if(q.contains("MINENARBEITER")||q.equals("MINER"))return Job.MINER;if(q.contains("HOLZFAELLER"))return Job.HOLZFAELLER;if(q.contains("GRAEBER"))return Job.GRAEBER;if(q.contains("JAEGER"))return Job.JAEGER;if(q.contains("FISCHER"))return Job.FISCHER;if(q.contains("FARMER"))return Job.FARMER;if(q.contains("BUILDER"))return Job.BUILDER;return null;}
    /**
     * Uppercases the text, turns umlauts into two-letter forms, and removes every character
     * outside A-Z and 0-9.
     */
    private static String fold(String s){return s.toUpperCase(Locale.ROOT).replace("Ä","AE").replace("Ö","OE").replace("Ü","UE").replace("ß","SS").replaceAll("[^A-Z0-9]","");}
    /**
     * "1.234.567" becomes 1234567; text that is malformed or too large for a long becomes 0.
     */
    private static long parseLong(String s){try{return Long.parseLong(s.replace(".",""));}catch(Exception ignored){return 0;}}
    /**
     * Removes § formatting codes, turns non-breaking spaces and line breaks into spaces, and
     * collapses runs of whitespace.
     */
    private static String normalize(String s){return s.replaceAll("(?i)§[0-9A-FK-ORX]","").replace('\u00A0',' ').replace('\n',' ').replace('\r',' ').replaceAll("\\s+"," ").trim();}
    /**
     * Compares calendar fields, not elapsed time: HOUR means the same day and clock hour, and WEEK
     * means Monday through Sunday of the week containing now. An unknown period matches
     * everything.
     */
    private static boolean included(Period p,long t,long now){if(p==Period.ALL)return true; ZoneId z=ZoneId.systemDefault();ZonedDateTime a=Instant.ofEpochMilli(t).atZone(z),b=Instant.ofEpochMilli(now).atZone(z);if(p==Period.HOUR)return a.getYear()==b.getYear()&&a.getDayOfYear()==b.getDayOfYear()&&a.getHour()==b.getHour();if(p==Period.DAY)return a.toLocalDate().equals(b.toLocalDate());if(p==Period.WEEK){LocalDate ws=b.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),d=a.toLocalDate();return !d.isBefore(ws)&&d.isBefore(ws.plusDays(7));}if(p==Period.MONTH)return a.getYear()==b.getYear()&&a.getMonthValue()==b.getMonthValue();if(p==Period.YEAR)return a.getYear()==b.getYear();return true;}

    /**
     * Does nothing while the UUID is unchanged. A change clears the list and the duplicate state;
     * a null UUID leaves the list empty, so new rewards are refused.
     */
    private static void ensureProfile(){ProfileData d=TrackerEngine.current();UUID id=d==null?null:d.uuid;if(Objects.equals(id,loadedUuid))return;loadedUuid=id;entries.clear();lastRaw="";lastRawAt=0;if(id==null)return;load();}
    /**
     * Reads ProfileStore's private static baseDir by reflection and creates base/<uuid> if it is
     * missing. Returns null when either the base or the profile is missing.
     */
    private static Path file()throws Exception{Field f=ProfileStore.class.getDeclaredField("baseDir");f.setAccessible(true);Path base=(Path)f.get(null);if(base==null||loadedUuid==null)return null;Path d=base.resolve(loadedUuid.toString());Files.createDirectories(d);return d.resolve("treasure_rewards.dat.gz");}
    /**
     * On any read error the list is emptied and the profile left unloaded, so the next call reads
     * the file again and no reward is saved over it meanwhile. Job byte -1, or an index out of
     * range, reads as no job. A record identical to the one before it and at most 500 ms apart is
     * skipped.
     */
    private static void load(){try{Path p=file();if(p==null||!Files.isRegularFile(p))return;try(DataInputStream in=new DataInputStream(new GZIPInputStream(new BufferedInputStream(Files.newInputStream(p),32768),32768))){if(in.readInt()!=MAGIC)throw new IOException("Ungültige Jobschatz-Belohnungsdatei");int v=in.readInt();if(v!=VERSION)throw new IOException("Nicht unterstützte Belohnungs-Version "+v);int c=in.readInt();if(c<0||c>MAX_ENTRIES)throw new IOException("Ungültige Anzahl "+c);for(int i=0;i<c;i++){long timestamp=in.readLong();Type type=Type.values()[in.readUnsignedByte()];long amount=in.readLong();byte jobIndex=in.readByte();Job job=jobIndex>=0&&jobIndex<Job.values().length?Job.values()[jobIndex]:null;int percent=in.readInt();int minutes=in.readInt();String label=in.readUTF();Entry e=new Entry(timestamp,type,amount,job,percent,minutes,label);Entry previous=entries.isEmpty()?null:entries.get(entries.size()-1);if(sameReward(previous,e)&&Math.abs(e.timestamp-previous.timestamp)<=500L){System.out.println("[OPJobTracker][Jobschatz-Belohnung] Alt-Duplikat aus 1.0.2 bereinigt: "+describe(e));continue;}entries.add(e);}}}catch(Exception e){System.err.println("[OPJobTracker][Jobschatz-Belohnung] Laden fehlgeschlagen: "+e.getMessage());entries.clear();loadedUuid=null;}}
    /**
     * Compares every field except the timestamp.
     */
    private static boolean sameReward(Entry first,Entry second){if(first==null||second==null)return false;return first.type==second.type&&first.amount==second.amount&&first.job==second.job&&first.percent==second.percent&&first.minutes==second.minutes&&Objects.equals(first.label,second.label);}
    /**
     * Writes magic, version, count, then per entry: timestamp, type ordinal, amount, job ordinal
     * or -1, percent, minutes and label. Types and jobs are stored by ordinal, so reordering
     * either enum changes how existing files read. The data goes to a .tmp file that is moved over
     * the target, atomically where the file system allows. On failure the error is only logged,
     * and the entry stays in memory.
     */
    private static void save(){try{Path p=file();if(p==null)return;Path tmp=p.resolveSibling(p.getFileName().toString()+".tmp");try(DataOutputStream out=new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp),32768)))){out.writeInt(MAGIC);out.writeInt(VERSION);out.writeInt(entries.size());for(Entry e:entries){out.writeLong(e.timestamp);out.writeByte(e.type.ordinal());out.writeLong(e.amount);out.writeByte(e.job==null?-1:e.job.ordinal());out.writeInt(e.percent);out.writeInt(e.minutes);out.writeUTF(e.label==null?"":e.label);}}try{Files.move(tmp,p,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException x){Files.move(tmp,p,StandardCopyOption.REPLACE_EXISTING);}}catch(Exception e){System.err.println("[OPJobTracker][Jobschatz-Belohnung] Speichern fehlgeschlagen: "+e.getMessage());}}
    public static String describe(Entry e){if(e==null)return"-";return switch(e.type){case MONEY->formatLong(e.amount)+"$";case OPSHARDS->formatLong(e.amount)+" OPShards";case JOB_XP->(e.job==null?"Job":e.job.displayName)+" +"+formatLong(e.amount)+" XP";case XP_BOOSTER->"Job-XP-Booster +"+e.percent+"% / "+e.minutes+" Min.";case MONEY_BOOSTER->"Jobgeld-Booster +"+e.percent+"% / "+e.minutes+" Min.";};}
    /**
     * Uses German grouping, so 1234567 prints as "1.234.567", the same form parseLong reads.
     */
    public static String formatLong(long n){return String.format(Locale.GERMANY,"%,d",n);}
}
