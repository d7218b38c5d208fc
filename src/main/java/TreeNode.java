/**
 * Represents a tree of typed nodes, each holding short values and child links, and converts it to
 * and from a flat byte array. serialize writes nodes in pre-order, each as a 1-byte type, a child
 * count, a value count and then one value per 4-byte slot. deserialize reads the same layout
 * recursively through a shared offset cursor. findMaxValue searches the tree for the largest first
 * value of a given type, and addChild and removeChild edit one node's child array.
 */
final class TreeNode {

    /**
     * May hold null slots: addChild fills the first null before growing the array, and writeNode
     * and collectMax skip nulls.
     */
    TreeNode[] children;
    short childCount;
    short type;
    short[] values;

    public static byte[] serialize(TreeNode node) {
        return node.writeNode(node, null);
    }

    public static TreeNode deserialize(byte[] data) {
        TreeNode temp = new TreeNode();
        // One-element array, so the recursive readNode calls advance a single shared cursor.
        int[] offset = new int[1];
        offset[0] = 0;
        return temp.readNode(data, offset);
    }

    private TreeNode readNode(byte[] data, int[] offset) {
        new TreeNode();
        TreeNode result = readHeader(data, offset);

        // Skips the header and values, 9 bytes plus 4 per value. For example, 3 values move the
        // cursor 21 bytes, onto the first child.
        offset[0] += 9 + (Display2.readInt(data, offset[0] + 5) << 2);

        for (int i = 0; i < result.childCount; i++) {
            TreeNode child = readNode(data, offset);
            // readHeader already sized children with null slots, so addChild fills them in order
            // instead of growing the array.
            result.addChild(child);
        }

        return result;
    }

    /**
     * Builds this node's record, appends it after parentData (the bytes written so far), then
     * recurses so that each child's subtree follows in order.
     */
    private byte[] writeNode(TreeNode node, byte[] parentData) {
        // Example: 3 values give 1 + ((2+3) << 2) = 21 bytes.
        byte[] data = new byte[1 + (2 + node.values.length << 2)];
        Display2.writeByte(data, 0, (byte) node.type);
        Display2.writeInt(data, 1, node.childCount);
        Display2.writeInt(data, 5, node.values.length);

        for (int i = 0; i < node.values.length; i++) {
            Display2.writeInt(data, 9 + (i << 2), node.values[i]);
        }

        byte[] combined;
        if (parentData != null) {
            combined = new byte[data.length + parentData.length];
        } else {
            combined = new byte[data.length];
        }

        if (parentData != null) {
            try {
                Display2.arrayCopy(parentData, 0, combined, 0, parentData.length);
            } catch (Exception e) {}
        }

        try {
            if (parentData != null) {
                Display2.arrayCopy(data, 0, combined, parentData.length,
                                      data.length);
            } else {
                Display2.arrayCopy(data, 0, combined, 0, data.length);
            }
        } catch (Exception e) {}

        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i] != null) {
                combined = writeNode(node.children[i], combined);
            }
        }

        return combined;
    }

    private static TreeNode readHeader(byte[] data, int[] offset) {
        short nodeType = (short) Display2.readByte(data, offset[0]);
        short childCount = (short) Display2.readInt(data, offset[0] + 1);
        // Counts and values occupy 4-byte slots but are truncated to short when read.
        short[] vals = new short[(short) Display2.readInt(data, offset[0] + 5)];

        for (int i = 0; i < vals.length; i++) {
            vals[i] = (short) Display2.readInt(data, offset[0] + 9 + (i << 2));
        }

        TreeNode node = new TreeNode();
        node.type = nodeType;
        node.childCount = childCount;
        node.values = new short[vals.length];
        node.children = new TreeNode[childCount];

        for (int i = 0; i < node.childCount; i++) {
            node.children[i] = null;
        }

        try {
            Display2.arrayCopy(vals, 0, node.values, 0, vals.length);
        } catch (Exception e) {}

        return node;
    }

    /**
     * Starts from 0, so it returns 0 when no node of that type exists or when every matching first
     * value is negative. Each matching node needs at least one value.
     */
    public static int findMaxValue(TreeNode node, int targetType) {
        int[] result = new int[1];
        result[0] = 0;
        node.collectMax(node, targetType, result);
        return result[0];
    }

    private void collectMax(TreeNode node, int targetType, int[] result) {
        if (node.type == targetType && result[0] <= node.values[0]) {
            result[0] = node.values[0];
        }
        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i] != null) {
                collectMax(node.children[i], targetType, result);
            }
        }
    }

    /**
     * Removes the first child whose first value and type both match, shrinking the array by one
     * and keeping order. Every slot below childCount is read until a match, so each must be
     * non-null.
     */
    public final boolean removeChild(int value, int type) {
        boolean removed = false;
        int index = 0;

        while (index < childCount && !removed) {
            if (children[index].values[0] == value && children[index].type == type) {
                children[index] = null;
                removed = true;
            }
            index++;
        }

        // The loop increments once past the match, so this steps back to the removed slot.
        index--;

        if (removed) {
            childCount--;
            TreeNode[] newChildren = new TreeNode[childCount];

            if (index != 0) {
                try {
                    Display2.arrayCopy(children, 0, newChildren, 0, index);
                } catch (Exception e) {}
            }

            // Example: 4 children with a match at 1 copy slot 0, then slots 2 and 3 into new slots
            // 1 and 2.
            if (index != childCount) {
                try {
                    Display2.arrayCopy(children, index + 1, newChildren, index,
                                          childCount - index);
                } catch (Exception e) {}
            }

            children = newChildren;
        }

        return removed;
    }

    /**
     * Reuses the first empty slot; if there is none, grows the array by one and appends. A node
     * with no children first gets a fresh one-slot array.
     */
    public final void addChild(TreeNode child) {
        if (childCount == 0) {
            childCount = 1;
            children = new TreeNode[childCount];
            children[0] = null;
        }

        for (int i = 0; i < childCount; i++) {
            if (children[i] == null) {
                children[i] = child;
                return;
            }
        }

        TreeNode[] newChildren = new TreeNode[childCount + 1];

        try {
            Display2.arrayCopy(children, 0, newChildren, 0, childCount);
        } catch (Exception e) {}

        children = newChildren;
        children[childCount] = child;
        childCount++;
    }
}
