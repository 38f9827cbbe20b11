/*
 * The example host: it does the platform's part for the project's plug-ins. It starts the
 * stand-in, loads a data file, sets the current user, then runs each step given, in order, and
 * prints one line per record that the step created, changed or deleted.
 *
 *   java example.Host <data.json> [user=<id>] step...
 *   step: event <plug-in class> [keys=<id>,<id>...] [vars=<json>]   fires an entity event
 *         task <task class>                                          runs a schedule task
 */
package example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import standin.DataFile;
import standin.Store;

public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Host <data.json> [user=<id>] (event <class> [keys=..] [vars=..] | task <class>)...");
            System.exit(2);
        }
        Store.reset();
        DataFile.load(new File(args[0]));
        List<Object> users = Store.ids("bos_user", null, null, 1);
        RequestContext.create(users.isEmpty() ? 0L : ((Number) users.get(0)).longValue());
        boolean failed = false;
        int i = 1;
        while (i < args.length) {
            if (args[i].startsWith("user=")) {
                RequestContext.create(Long.parseLong(args[i++].substring(5)));
                continue;
            }
            String kind = args[i];
            String className = args[i + 1];
            i += 2;
            List<String> keys = new ArrayList<>();
            String vars = null;
            while (i < args.length && (args[i].startsWith("keys=") || args[i].startsWith("vars="))) {
                if (args[i].startsWith("keys=")) {
                    keys.addAll(Arrays.asList(args[i].substring(5).split(",")));
                } else {
                    vars = args[i].substring(5);
                }
                i++;
            }
            System.out.println("== " + kind + " " + className.substring(className.lastIndexOf('.') + 1)
                    + (keys.isEmpty() ? "" : " keys=" + String.join(",", keys)) + (vars == null ? "" : " vars=" + vars));
            Map<String, Map<String, Map<String, String>>> before = Store.snapshot();
            try {
                Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
                if ("task".equals(kind)) {
                    ((AbstractTask) instance).execute(RequestContext.get(), new HashMap<>());
                } else {
                    EntityEvent event = new EntityEvent();
                    event.setBusinesskeys(keys);
                    event.setVariables(vars);
                    ((IEventServicePlugin) instance).handleEvent(event);
                }
            } catch (RuntimeException e) {
                failed = true;
                System.out.println("failed: " + e);
            }
            List<String> lines = Store.diff(before, Store.snapshot());
            if (lines.isEmpty()) {
                System.out.println("(nothing changed)");
            }
            lines.forEach(System.out::println);
        }
        if (failed) {
            System.exit(1);
        }
    }
}
