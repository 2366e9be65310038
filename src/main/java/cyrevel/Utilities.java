/*
 * Provides static helpers that format the current date and time with fixed patterns, and that log
 * a table of command properties at debug level. Keys containing PASSWORD, and the key KEY_ACL, are
 * logged with their values masked. While logging, the value of any key beginning with COMMAND is
 * saved in a static field that getCurrentCommand returns.
 */
package cyrevel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities {
    private static final Logger logger = LoggerFactory.getLogger(Utilities.class);

    // Date and time format.
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
    /**
     * The time pattern uses underscores as separators, for example 14_05_09.
     */
    private static DateFormat timeFormat = new SimpleDateFormat("HH_mm_ss");

    // Store current command.
    private static String command;

    public static String getDate(){
        return dateFormat.format(new Date());
    }

    public static String getTime(){
        return timeFormat.format(new Date());
    }

    public static String getReformattedTime(){
        // Replace all ":" from the time with "-" so as to pass file naming restrictions.
        String reformattedTime = timeFormat.format(new Date());
        reformattedTime = reformattedTime.replaceAll(":", "-");

    return reformattedTime;
    }

    /**
     * Returns null until printCommandProperties has seen a key starting with COMMAND.
     */
    public static String getCurrentCommand(){
        return command;
    }

    private static void setCurrentCommand(String cmd){
        command = cmd;
    }

    public static void printCommandProperties(Hashtable<String, Object> props){
        Enumeration<String> keys = props.keys();
        while(keys.hasMoreElements()){
            String key = keys.nextElement();

            if(shouldLog(key)){
                logger.debug("[{}:{}]", key, props.get(key));
            }else{
                logger.debug("[{}:{}]", key, "***MASKED***");
            }

            // indexOf returning 0 means the key begins with "COMMAND"; if several keys match, the
            // one enumerated last wins, and Hashtable gives no fixed order.
            if(key.indexOf("COMMAND") == 0){
                // Set the current command.
                setCurrentCommand(props.get(key).toString());
            }
        }   // end while
    }   // end printCommandProperties

    /**
     * Masks any key containing PASSWORD anywhere and the exact key KEY_ACL: "DB_PASSWORD" is
     * masked, while "KEY_ACL_2" is logged as is.
     */
    private static boolean shouldLog(String key){
        return (key.indexOf("PASSWORD") == -1 && !"KEY_ACL".equals(key));
    }

}   // end utilities class
