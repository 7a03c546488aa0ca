/*
 * Tree model that only passes its root node to DefaultTreeModel, adding no behaviour of its own.
 */
package com.dc.messageserver.console;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * 树状图模型
 *
 */
public class TreeModel extends DefaultTreeModel {

	private static final long serialVersionUID = 1588413715760391401L;

	public TreeModel(TreeNode root) {
		super(root);

	}

}
