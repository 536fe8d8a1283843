/*
 * Recognises chat lines that report items exchanged for OPShards and keeps per-hour totals per
 * item type for the active profile, persisted as a gzip file in that profile's directory.
 * inspectTrustedGame normalises and matches a line, parses the amount, the item and the shard sum
 * in hundredths, drops a repeat seen within 750 ms, and records the trade. Trades seen while no
 * profile is active wait in a pending list capped at 100 and are added once a profile loads, if
 * they are at most two minutes old. count and shardsHundredths sum the hourly buckets that fall
 * into a Period. Each synchronized entry point calls ensureProfile, so the map is reloaded
 * whenever the current profile UUID changes.
 */
package de.selrenia.opjobtracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ShardTradeStore {
    /**
     * MAX_HOURS is 24*366*20 = 175,680 hourly buckets; it caps both the in-memory map and the
     * entry count accepted on load.
     */
    private static final int MAGIC = 0x53485452, VERSION = 1, MAX_HOURS = 24 * 366 * 20;
    /**
     * Example: "Du hast 1.000x Steinplatten in 12,50 OPShards umgetauscht." yields the groups
     * "1.000", "Steinplatten" and "12,50".
     */
    private static final Pattern TRADE = Pattern.compile(
            ".*?DU\\s+HAST\\s+([0-9][0-9.,]*)X\\s+(.+?)\\s+IN\\s+([0-9][0-9.,]*)\\s+OPSHARDS\\s+UMGETAUSCHT\\.?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Ordinals index the hourly arrays (slot ordinal*2 holds the count, ordinal*2+1 the shard
     * hundredths), so reordering constants would misassign values in saved files.
     */
    public enum Type { STONE_PLATES("Steinplatten"),WOOD_BUNDLES("Holzbündel"),DIGGER_MIX("Gräbergemisch"),
        DIAMOND_BLOCK("Diamantblock"),NETHERITE_INGOT("Netheritbarren");
        public final String label; Type(String label){this.label=label;}}

    private static UUID loadedUuid;
    /**
     * Key is the epoch hour (millis floor-divided by 3,600,000); each value array holds a count
     * slot and a shards slot per Type.
     */
    private static final TreeMap<Long,long[]> hourly = new TreeMap<>();
    private static String lastMessageKey = "";
    private static long lastMessageAt = 0;
    private static final ArrayList<PendingTrade> pending = new ArrayList<>();

    private record PendingTrade(Type type,long amount,long shardHundredths,long at){}

    private ShardTradeStore(){}

    public static synchronized void inspectTrustedGame(String clean,boolean overlay){
        if(overlay||clean==null||clean.isBlank())return;
        // Strips § codes, turns non-breaking spaces into spaces and collapses whitespace, so the
        // pattern only has to handle single spaces.
        String normalized=stripFormatting(clean).replace('\u00a0',' ').replaceAll("\\s+"," ").trim();
        Matcher matcher=TRADE.matcher(normalized);
        if(!matcher.matches())return;
        long amount;
        try{amount=parseGroupedLong(matcher.group(1));}catch(Exception e){return;}
        if(amount<=0)return;
        Type type=typeFor(matcher.group(2));
        if(type==null)return;
        long shards=parseHundredths(matcher.group(3));
        if(shards<0)return;
        // Runs before the duplicate check, so a profile switch has already reset the last key.
        ensureProfile();
        long now=System.currentTimeMillis();
        String key=amount+"|"+type.name()+"|"+shards+"|"+normalized;
        // The same key at t and t+500 ms counts once; at t+800 ms it counts twice.
        if(key.equals(lastMessageKey)&&now-lastMessageAt<750)return;
        lastMessageKey=key;lastMessageAt=now;
        boolean stored=record(type,amount,shards,now);
        System.out.println("[OPJobTracker][Shardhandel] "+amount+"x "+type.label+" -> "+formatShards(shards)
                +" OPShards"+(stored?" | gespeichert":" | vorgemerkt (Profil noch nicht aktiv)"));
    }

    public static synchronized long count(Type type,Period period,long now){
        if(type==null||period==null)return 0;
        ensureProfile();long result=0;
        for(Map.Entry<Long,long[]> e:hourly.entrySet())if(included(period,e.getKey(),now))result+=e.getValue()[type.ordinal()*2];
        return result;
    }

    public static synchronized long shardsHundredths(Type type,Period period,long now){
        if(type==null||period==null)return 0;
        ensureProfile();long result=0;
        for(Map.Entry<Long,long[]> e:hourly.entrySet())if(included(period,e.getKey(),now))result+=e.getValue()[type.ordinal()*2+1];
        return result;
    }

    /**
     * 123456 gives "1.234,56" with German grouping, 5 gives "0,05", and -250 gives "-2,50".
     */
    public static String formatShards(long hundredths){
        boolean negative=hundredths<0;long value=Math.abs(hundredths),whole=value/100,frac=value%100;
        return (negative?"-":"")+String.format(Locale.GERMANY,"%,d",whole)+","+(frac<10?"0":"")+frac;
    }

    /**
     * Returns false when the trade was only queued because no profile is loaded.
     */
    private static boolean record(Type type,long amount,long shardHundredths,long at){
        ensureProfile();
        if(loadedUuid==null){
            pending.add(new PendingTrade(type,amount,shardHundredths,at));
            while(pending.size()>100)pending.remove(0);
            return false;
        }
        recordBound(type,amount,shardHundredths,at);
        // The whole file is rewritten after every stored trade.
        save();
        return true;
    }

    private static void recordBound(Type type,long amount,long shardHundredths,long at){
        // floorDiv rounds times before the epoch down to the earlier hour.
        long hour=Math.floorDiv(at,3_600_000L);
        long[] values=hourly.computeIfAbsent(hour,ignored->new long[Type.values().length*2]);
        values[type.ordinal()*2]+=amount;
        values[type.ordinal()*2+1]+=shardHundredths;
        while(hourly.size()>MAX_HOURS)hourly.pollFirstEntry();
    }

    private static void flushPendingIntoActiveProfile(){
        if(loadedUuid==null||pending.isEmpty())return;
        long now=System.currentTimeMillis();boolean changed=false;
        for(Iterator<PendingTrade> it=pending.iterator();it.hasNext();){
            PendingTrade item=it.next();
            // Trades older than 120 s are discarded; every item is removed from the queue either
            // way.
            if(now-item.at()<=120_000){
                recordBound(item.type(),item.amount(),item.shardHundredths(),item.at());
                changed=true;
                System.out.println("[OPJobTracker][Shardhandel] vorgemerkter Tausch Profil "+loadedUuid+" zugeordnet");
            }
            it.remove();
        }
        if(changed)save();
    }

    /**
     * Matches by substring on the folded name, and accepts both netherit spellings.
     */
    private static Type typeFor(String raw){
        String item=fold(raw);
        if(item.contains("steinplatten"))return Type.STONE_PLATES;
        if(item.contains("holzbuendel"))return Type.WOOD_BUNDLES;
        if(item.contains("graebergemisch"))return Type.DIGGER_MIX;
        if(item.contains("diamantblock"))return Type.DIAMOND_BLOCK;
        if(item.contains("netheritbarren")||item.contains("netheritebarren"))return Type.NETHERITE_INGOT;
        return null;
    }

    /**
     * Removes every separator, so "1.000" becomes 1000 and "1,5" becomes 15; overflow throws and
     * the caller ignores the line.
     */
    private static long parseGroupedLong(String value){
        if(value==null)return -1;String digits=value.trim().replace(" ","").replace(".","").replace(",","");
        return digits.isEmpty()?-1:Long.parseLong(digits);
    }

    /**
     * The last separator counts as decimal only if at most two digits follow it: "12,5"→1250,
     * "1.234,56"→123456, "1.234"→123400; on overflow or bad digits it returns -1.
     */
    private static long parseHundredths(String value){
        if(value==null)return -1;String clean=value.trim().replace(" ","");if(clean.isEmpty())return -1;
        int decimal=Math.max(clean.lastIndexOf(','),clean.lastIndexOf('.'));
        String whole=clean,fraction="";
        if(decimal>=0&&clean.length()-decimal-1<=2){whole=clean.substring(0,decimal);fraction=clean.substring(decimal+1);}
        whole=whole.replace(".","").replace(",","");fraction=fraction.replace(".","").replace(",","");
        if(whole.isEmpty())whole="0";
        // Pads the fraction to two digits, so "5" means 50 hundredths.
        try{long wholeValue=Long.parseLong(whole),fractionValue=fraction.isEmpty()?0:Long.parseLong((fraction+"00").substring(0,2));
            return Math.addExact(Math.multiplyExact(wholeValue,100),fractionValue);}
        catch(Exception e){return -1;}
    }

    private static String stripFormatting(String value){
        return value==null?"":value.replaceAll("§[0-9A-FK-ORa-fk-or]","");
    }

    private static String fold(String value){
        // Umlauts are replaced before NFD so "Holzbündel" folds to "holzbuendel"; other accents
        // are then dropped, along with anything not a-z or 0-9.
        return java.text.Normalizer.normalize(stripFormatting(value).toLowerCase(Locale.ROOT)
                .replace("ä","ae").replace("ö","oe").replace("ü","ue").replace("ß","ss"),java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}+","").replaceAll("[^a-z0-9]+","");
    }

    /**
     * hourMillis is an hour index and is converted back to millis; both instants are compared in
     * the system default zone, with ALL matching everything.
     */
    private static boolean included(Period period,long hourMillis,long now){
        java.time.ZoneId zone=java.time.ZoneId.systemDefault();
        java.time.ZonedDateTime item=java.time.Instant.ofEpochMilli(hourMillis*3_600_000L).atZone(zone),current=java.time.Instant.ofEpochMilli(now).atZone(zone);
        if(period==Period.ALL)return true;
        if(period==Period.HOUR)return item.truncatedTo(java.time.temporal.ChronoUnit.HOURS).equals(current.truncatedTo(java.time.temporal.ChronoUnit.HOURS));
        if(period==Period.DAY)return item.toLocalDate().equals(current.toLocalDate());
        if(period==Period.WEEK){
            java.time.LocalDate currentDate=current.toLocalDate(),itemDate=item.toLocalDate();
            // Shifts both dates back to their Monday (ISO day value 1); a Wednesday, value 3,
            // moves back 2 days.
            return itemDate.minusDays(itemDate.getDayOfWeek().getValue()-1L).equals(currentDate.minusDays(currentDate.getDayOfWeek().getValue()-1L));
        }
        if(period==Period.MONTH)return java.time.YearMonth.from(item).equals(java.time.YearMonth.from(current));
        if(period==Period.YEAR)return item.getYear()==current.getYear();return false;
    }

    private static void ensureProfile(){
        ProfileData profile=TrackerEngine.current();UUID uuid=profile==null?null:profile.uuid;
        if(!Objects.equals(uuid,loadedUuid)){
            // On a profile change, the map and the dedupe state are cleared; with no profile the
            // map stays empty and new trades are queued.
            loadedUuid=uuid;hourly.clear();lastMessageKey="";lastMessageAt=0;
            if(uuid!=null){load();flushPendingIntoActiveProfile();}
        }else flushPendingIntoActiveProfile();
    }

    private static Path file() throws Exception{
        // Reads ProfileStore's private static baseDir by reflection; returns null without a base
        // directory or a loaded profile, and otherwise creates the profile directory.
        java.lang.reflect.Field field=ProfileStore.class.getDeclaredField("baseDir");field.setAccessible(true);Path base=(Path)field.get(null);
        if(base==null||loadedUuid==null)return null;Path dir=base.resolve(loadedUuid.toString());Files.createDirectories(dir);
        return dir.resolve("shard_trades.dat.gz");
    }

    private static void load(){
        // Layout is magic, version, entry count, then per entry the hour followed by one long per
        // array slot; any failure clears the map, so no partial data stays.
        try{Path path=file();if(path==null||!Files.isRegularFile(path))return;
            try(DataInputStream in=new DataInputStream(new GZIPInputStream(new BufferedInputStream(Files.newInputStream(path),32768),32768))){
                if(in.readInt()!=MAGIC)throw new IOException("Ungültige Shardhandel-Datei");
                int version=in.readInt();if(version!=VERSION)throw new IOException("Unbekannte Shardhandel-Version: "+version);
                int entries=in.readInt();if(entries<0||entries>MAX_HOURS)throw new IOException("Ungültige Shardhandel-Eintragszahl: "+entries);
                int width=Type.values().length*2;
                for(int i=0;i<entries;i++){long hour=in.readLong();long[] values=new long[width];for(int j=0;j<width;j++)values[j]=in.readLong();hourly.put(hour,values);}
            }
        }catch(Exception e){System.err.println("[OPJobTracker][Shardhandel] Laden fehlgeschlagen: "+e.getMessage());hourly.clear();}
    }

    private static void save(){
        // Writes to a .tmp sibling and then moves it over the target, atomically where the file
        // system supports it, otherwise as a plain replace.
        try{Path path=file();if(path==null)return;Path temp=path.resolveSibling(path.getFileName().toString()+".tmp");
            try(DataOutputStream out=new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(temp),32768)))){
                out.writeInt(MAGIC);out.writeInt(VERSION);out.writeInt(hourly.size());
                for(Map.Entry<Long,long[]> entry:hourly.entrySet()){out.writeLong(entry.getKey());for(long value:entry.getValue())out.writeLong(value);}
            }
            try{Files.move(temp,path,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}
            catch(AtomicMoveNotSupportedException e){Files.move(temp,path,StandardCopyOption.REPLACE_EXISTING);}
        }catch(Exception e){System.err.println("[OPJobTracker][Shardhandel] Speichern fehlgeschlagen: "+e.getMessage());}
    }
}
