// Host stand-in: the program's start. Each argument is one step applied to the current view, in order.
package kd.bos.runner;

public class Runner {
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("steps: open <form> [param=value]... | list <entity> | menu <node> | set <field> [value]"
                + " | click <key> | op <operation> | select <row|number>... | edit <row|number> | confirm yes|no"
                + " | entry <entry> <row>... | tree <treeview> <node>... | search <search> [text] | upload <button> <file>"
                + " | close | show");
            return;
        }
        Host host = Host.start(System.getProperties(), System.out);
        for (String step : args) {
            host.step(step);
        }
        // the work the steps started in the background is let finish (a minute at most)
        kd.bos.threads.ThreadPools.awaitQuiet(60000);
        // closed here, while the program's classes are at hand: closing it in the exit hook may lose what was written
        Store.close();
    }
}
