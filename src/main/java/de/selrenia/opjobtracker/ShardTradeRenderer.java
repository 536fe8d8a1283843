/*
 * Draws a panel at the right edge of the screen that lists, for each of the five trade item types,
 * how many items were traded and how many OPShards they brought in the chosen period, followed by
 * a total row. render works out the panel geometry from the screen size and draws the header,
 * column labels and divider. It then calls row once per item, and each call moves the y position
 * down 22 px. The totals are summed through safeCount and safeShards, which turn any store failure
 * into 0. Any Throwable from drawing is logged to stderr instead of being propagated.
 */
package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.ShardTradeStore.Type;
import de.selrenia.opjobtracker.integration.DirectRenderBridge;

public final class ShardTradeRenderer {
    /**
     * ARGB colours; counts and shard values get VALUE or SHARDS only when they are positive,
     * otherwise ZERO.
     */
    private static final int PANEL_BG=0xE8282B32, HEADER=0xFFF2F2F2, LABEL=0xFFB8BBC6,
            ZERO=0xFF9C9FAA, VALUE=0xFFFFCC3A, SHARDS=0xFF52E8E8, LINE=0x334B4E58;

    private ShardTradeRenderer(){}

    public static void render(Object graphics,int sw,int sh,long now,Period period,boolean hasPeriodNavigator){
        try{
            if(graphics==null||period==null)return;
            // The panel starts below the areas stacked above it (e.g. 128+55+100=283 with the period navigator)
            // and is skipped when less than 120 px tall.
            int top=(hasPeriodNavigator?128:106)+55+100,bottom=sh-28;
            if(bottom-top<120)return;
            // Width is 43% of the screen minus margins, clamped to 300..390; for sw=1000,
            // 964*43/100=414 is clamped to 390 and left=592; left never goes below 18.
            int panelWidth=Math.max(300,Math.min(390,(sw-36)*43/100)),left=Math.max(18,sw-18-panelWidth),right=sw-18;
            DirectRenderBridge.fill(graphics,left,top,right,bottom,PANEL_BG);
            DirectRenderBridge.drawText(graphics,"Shardhandel",left+12,top+10,HEADER);
            // Column offsets scale with the panel width; with panelWidth=390, trade sits at
            // left+202 and shards at left+280.
            int itemX=left+12,tradeX=left+Math.max(128,panelWidth*52/100),shardsX=left+Math.max(205,panelWidth*72/100),y=top+54;
            DirectRenderBridge.drawText(graphics,"Item",itemX,top+30,LABEL);
            DirectRenderBridge.drawText(graphics,"Getauscht",tradeX,top+30,LABEL);
            DirectRenderBridge.drawText(graphics,"OPShards",shardsX,top+30,LABEL);
            DirectRenderBridge.fill(graphics,left+10,top+44,right-10,top+45,LINE);
            y=row(graphics,y,"Steinplatten",Type.STONE_PLATES,period,now,itemX,tradeX,shardsX);
            y=row(graphics,y,"Holzbündel",Type.WOOD_BUNDLES,period,now,itemX,tradeX,shardsX);
            y=row(graphics,y,"Gräbergemisch",Type.DIGGER_MIX,period,now,itemX,tradeX,shardsX);
            y=row(graphics,y,"Diamantblock",Type.DIAMOND_BLOCK,period,now,itemX,tradeX,shardsX);
            y=row(graphics,y,"Netheritbarren",Type.NETHERITE_INGOT,period,now,itemX,tradeX,shardsX);
            // Totals iterate over every Type constant, which are the same five types drawn as rows
            // above.
            long total=0,shardsTotal=0;
            for(Type type:Type.values()){
                total+=safeCount(type,period,now);
                shardsTotal+=safeShards(type,period,now);
            }
            // Only the total row is checked against bottom; with the 120 px minimum, the five rows
            // put y at top+164, so the total row shows only if top+186<bottom.
            if(y+22<bottom){
                DirectRenderBridge.fill(graphics,left+10,y-4,right-10,y-3,LINE);
                DirectRenderBridge.drawText(graphics,"Gesamt",itemX,y+5,HEADER);
                DirectRenderBridge.drawText(graphics,Long.toString(total),tradeX,y+5,total>0?VALUE:ZERO);
                DirectRenderBridge.drawText(graphics,ShardTradeStore.formatShards(shardsTotal),shardsX,y+5,shardsTotal>0?SHARDS:ZERO);
            }
        }catch(Throwable e){System.err.println("[OPJobTracker][ShardTrade-UI] "+e);}
    }

    /**
     * Draws one item line from the store sums and returns the y for the next line.
     */
    private static int row(Object graphics,int y,String label,Type type,Period period,long now,
                           int itemX,int tradeX,int shardsX){
        long count=safeCount(type,period,now),shards=safeShards(type,period,now);
        DirectRenderBridge.drawText(graphics,label,itemX,y,LABEL);
        DirectRenderBridge.drawText(graphics,Long.toString(count),tradeX,y,count>0?VALUE:ZERO);
        DirectRenderBridge.drawText(graphics,ShardTradeStore.formatShards(shards),shardsX,y,shards>0?SHARDS:ZERO);
        return y+22;
    }

    /**
     * Failures count as 0, so one failing query does not abort the whole panel.
     */
    private static long safeCount(Type type,Period period,long now){
        try{return ShardTradeStore.count(type,period,now);}catch(Throwable e){return 0;}
    }

    private static long safeShards(Type type,Period period,long now){
        try{return ShardTradeStore.shardsHundredths(type,period,now);}catch(Throwable e){return 0;}
    }
}
