// Stand-in for the host platform's tree part of a tree list: its tree (the list form's treeview control) and model.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();
}
