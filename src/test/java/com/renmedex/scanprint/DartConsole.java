/*
 * Drives MainActivity's channels from text under Robolectric. main hands the input file to the
 * JUnit run through a system property and turns the result into the exit code. run installs the
 * printers, starts the activity, then turns each line into a channel call through DartSide,
 * printing the reply and then every call the Java side made to Dart in the meantime.
 */
package com.renmedex.scanprint;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: Robolectric runs MainActivity as Android would, and this console plays the Dart side. Each
 * line is one channel call, "channel method {json arguments}"; an argument written "@path" is that file's
 * bytes. It prints each reply and each call the Java side makes to Dart. Input: the file named on the
 * command line, or standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    public static void main(String[] args) {
        if (args.length > 0) {
            // JUnitCore creates the test itself, so the file name can reach run() only through
            // this property.
            System.setProperty("console.input", args[0]);
        }
        Result result = JUnitCore.runClasses(DartConsole.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 1 when the test failed, so a script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        SppPrinters.install("00:11:22:33:44:01", new jxprinter.JxPrinterStandIn()::serve);
        SppPrinters.install("00:11:22:33:44:06", new brivozo.printer.BrivoZoPrinter("BZ2026000106", 3, 80)::serve);
        YkPrinters.install();
        SppPrinters.install("00:11:22:33:44:A8", "A80_Printer", new ayprinter.AyPrinterStandIn("A80_Printer", "V2.0.1", "A80SN0001")::serve);
        // Each call waits 10000 ms for a reply unless the console.timeout property gives another
        // value.
        long timeout = Long.getLong("console.timeout", 10000);
        String input = System.getProperty("console.input");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartSide dart = new DartSide(controller.get().getFlutterEngine());
        System.out.println("MainActivity started; one call a line: channel method {json arguments}");
        try (BufferedReader in = new BufferedReader(input == null
                ? new InputStreamReader(System.in) : new FileReader(input))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The line is split into at most three parts so the JSON keeps its spaces; a blank
                // line gives one empty part and is skipped like a # comment.
                String[] parts = line.trim().split("\\s+", 3);
                if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                    continue;
                }
                // Lines are echoed only for file input, so each reply follows the call it answers.
                if (input != null) {
                    System.out.println("> " + line.trim());
                }
                if (parts.length < 2) {
                    System.out.println("usage: channel method {json arguments}");
                    continue;
                }
                Object arguments;
                try {
                    // Without a third part the arguments are null; a missing @ file throws
                    // IOException here and the line is skipped.
                    arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
                } catch (JSONException | IOException e) {
                    System.out.println("error: " + e.getMessage());
                    continue;
                }
                print("= ", dart.call(parts[0], parts[1], arguments, timeout));
                // Each wait idles the main looper for up to 200 ms, and the loop ends at the first
                // 200 ms in which no call to Dart arrives.
                for (DartSide.Received call; (call = dart.awaitCall(200)) != null; ) {
                    print("<- " + call.channel + " " + call.call.method + " ", call.call.arguments);
                }
            }
        }
        controller.pause().stop().destroy();
    }

    /**
     * A byte[] prints as one-line Base64, maps and lists as JSON, and anything else by toString,
     * so DartSide's sentinels and Error print readably and null prints as null.
     */
    private static void print(String prefix, Object value) {
        System.out.println(prefix + (value instanceof byte[] ? Base64.encodeToString((byte[]) value, Base64.NO_WRAP)
                : value instanceof Map || value instanceof List ? JSONObject.wrap(value) : value));
    }

    private static Object toJava(Object json) throws JSONException, IOException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // Any string starting with @ is taken as a path, so no literal string of that form can be
        // sent.
        if (json instanceof String && ((String) json).startsWith("@")) {
            return Files.readAllBytes(Paths.get(((String) json).substring(1)));
        }
        return json == JSONObject.NULL ? null : json;
    }
}
