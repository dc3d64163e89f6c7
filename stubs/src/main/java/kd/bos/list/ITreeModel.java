// Stand-in for the host platform's model of a tree list's tree: the node selected last.
package kd.bos.list;

public interface ITreeModel {
    /** The id of the node clicked last, or null before any click. */
    Object getCurrentNodeId();
}
