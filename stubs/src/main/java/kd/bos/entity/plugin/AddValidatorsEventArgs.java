// Stand-in for the host platform's arguments of the event adding an operation's validators.
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs {
}
