package de.valmebex.zeappwithdrawer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget1 extends AppWidgetProvider {

    StampOpenDBHandler openHandler;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d("widget", "onUpdate");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        updateWidgetNow(context, views);

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.d("widget","onRecveive");
        Log.d("widget", "Action: " + intent.getAction());
        Log.d("widget","Extra type: "+intent.hasExtra("type"));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        //die Stampbutton wurde geklickt
        if (intent.getAction().equals("stamp")){
            buttonStampClicked(context, views);
            updateWidgetNow(context, views);
        }

        if(intent.getAction().equals("open")){
            Intent mainActivityIntent = new Intent(context, MainActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivityIntent);
        }

        if (intent.hasExtra("UPDATEWIDGETKEY")){
            Log.d("widget","Update widget");
            updateWidgetNow(context, views);
        }

        if (intent.hasExtra("UPDATEWIDGETFROMTASKER")) {
            updateWidgetNow(context, views);
            MainActivity.totalChanged = true;
        }

    }

    /**
     * Diese Methode aktualisiert das Widget und ist die "wichtigste" Methode
     * @param context
     * @param views
     */
    public void updateWidgetNow(Context context, RemoteViews views){
        // Setze Intent fuer den Stempel-Button (every update replaces the widget's views whole)
        Intent stampIntent = new Intent(context, AppWidget1.class);
        stampIntent.setAction("stamp");
        stampIntent.putExtra("type", "stamp");
        PendingIntent stampPendingIntent = PendingIntent.getBroadcast(context, 0, stampIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_button, stampPendingIntent);

        openHandler=StampOpenDBHandler.getInstance(context);
        openHandler.openDB();
        CalculateTimes calculateTimes = new CalculateTimes(context);
        //Timestamp Last In und Out holen und formatieren HH:mm (stored dates are shifted to the home zone)
        long lastin = calculateTimes.getOffsetDate(openHandler.getLastIn());
        long lastout = calculateTimes.getOffsetDate(openHandler.getLastOut());
        String lastintext= new SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(lastin);
        String lastouttext= new SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(lastout);

        boolean isLastInToday;
        if(calculateTimes.getBeginOfDay(lastin)==calculateTimes.getBeginOfDay(calculateTimes.getLocalTimeInMillis()))
        {isLastInToday=true;}
        else{isLastInToday=false;}

        boolean isLastOutToday;
        if(calculateTimes.getBeginOfDay(lastout)==calculateTimes.getBeginOfDay(calculateTimes.getLocalTimeInMillis()))
        {isLastOutToday=true;}
        else{isLastOutToday=false;}

        // Wenn der Eintrag vom letzten Ausstempeln nicht von "heute" ist darf der heutige Tag nicht
        // als Ausgestempelt dargestellt werden sondern als noch nicht eingestempelt.

        views.setImageViewResource(R.id.stempel,R.mipmap.stamp_out2);
        Log.d("widget",isLastInToday+" "+isLastOutToday);
        //TextViews aktualisieren -> aber nur wenn letzter Eintrag von heute ist
        if (isLastInToday){
            views.setTextViewText(R.id.widget_lastin,lastintext);
            views.setTextColor(R.id.widget_lastin,Color.rgb(255,255,255));
        }

        //Nur wenn Ausgangswert nicht von "negativer Zeit" ist
        if (isLastInToday&&isLastOutToday&&lastout>=lastin){
            views.setTextViewText(R.id.widget_lastout, lastouttext);
            views.setTextColor(R.id.widget_lastout,Color.rgb(255,255,255));
        }
        else{
            if (isLastInToday){
               Date goHome= new Date(calculateTimes.getShouldTime()+29999);
                String wollzeit= new SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(goHome.getTime());
                views.setTextViewText(R.id.widget_lastout,wollzeit);
                views.setTextColor(R.id.widget_lastout,Color.rgb(48,150,255));
                views.setImageViewResource(R.id.stempel,R.mipmap.stamp_in2);
                
            }
            else {
                views.setTextViewText(R.id.widget_lastin,context.getString(R.string.app_name));
                views.setTextViewText(R.id.widget_lastout,"");
                views.setTextColor(R.id.widget_lastout,Color.rgb(255,255,255));
                views.setTextColor(R.id.widget_lastin,Color.rgb(255,255,255));
            }
        }

        String speicalday = openHandler.isSpecialDay(calculateTimes.getLocalTimeInMillis());

        if (!speicalday.equals("x")){
            String specialstring="";
            switch (speicalday){
                case "sick":
                    specialstring = context.getString(R.string.spezial_krank);
                    break;
                case "public":
                    specialstring = context.getString(R.string.spezial_feiertag);
                    break;
                case "training":
                    specialstring = context.getString(R.string.spezial_training);
                    break;
                case "vacation":
                    specialstring = context.getString(R.string.spezial_urlaub);
                    break;
                case "gaz":
                    specialstring = context.getString(R.string.spezial_ausgleichstag);
                    break;
                case "trip":
                    specialstring = context.getString(R.string.spezial_trip);
                    break;
            }
            views.setTextViewText(R.id.widget_lastin, specialstring);
            views.setTextViewText(R.id.widget_lastout,"");
            views.setTextColor(R.id.widget_lastout,Color.rgb(255,255,255));
        }

        // Instruct the widget manager to update the widget
        ComponentName widget = new ComponentName(context, AppWidget1.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widget, views);
        openHandler.closeDB();

    }


    /**
     * Der Stampbutton wurde geklickt, also muss die Datenbank ein neues Event erhalten.
     * In Abhängigkeit vom letzten Event muss dann ein Ein- oder Aus-Event erstellt werden.
     * Das schreibt man dann natuerlich am besten in die Datenbank auf die nun Zugegriffen wird.
     * @param context
     * @param views
     */
    public void buttonStampClicked(Context context, RemoteViews views){
        openHandler=StampOpenDBHandler.getInstance(context);
        openHandler.openDB();
        CalculateTimes calculateTimes= new CalculateTimes(context);
        //Timestamp holen, auf die Minute
        long timestamp=calculateTimes.getLocalTimeInMillis()/60000*60000;
        //ist es ein special Tag?
        if (openHandler.isSpecialDay(calculateTimes.getReverseOffsetDate(timestamp)).equals("x")) {
            //war es ein
            Log.d("widget","LastType: "+openHandler.getLastType(calculateTimes.getReverseOffsetDate(timestamp)));
            String stampType = "ein";
            if (openHandler.getLastType(calculateTimes.getReverseOffsetDate(timestamp)).equals("ein")){
                stampType="aus";
            }
            if (openHandler.insertStamp(timestamp,stampType)==-1){
                Toast.makeText(context, R.string.toast_stempelnfehlgeschlagen, Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(context, R.string.toast_stempelnerfolgreich, Toast.LENGTH_SHORT).show();
            }
            if(stampType.equals("aus")){
                MainActivity.totalChanged=true;
            }
        }
        openHandler.closeDB();

        MainActivity.setNotification(context);
    }

}
