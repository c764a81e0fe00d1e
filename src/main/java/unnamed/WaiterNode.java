package unnamed;

public final class WaiterNode {
   public volatile java.lang.Thread thread;
   public volatile WaiterNode next;
   public static final WaiterNode SENTINEL = new WaiterNode(0);

   /**
    * Hands the constructing thread to FutureBase.atomicHelper for this node.
    */
   public WaiterNode() {
      FutureBase.atomicHelper.putThread(this, java.lang.Thread.currentThread());
   }

   // Creates a node without recording the current thread
   public WaiterNode(int marker) {
   }
}
