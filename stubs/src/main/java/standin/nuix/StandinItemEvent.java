// Stand-in for the Nuix engine (host program, not rebuilt): one item event reported to a bulk job's callback.
package standin.nuix;

import nuix.Item;
import nuix.ItemEventInfo;

public class StandinItemEvent implements ItemEventInfo {
    private final Item item;
    private final Throwable failure;
    private final String stage;
    private final long stageCount;

    StandinItemEvent(Item item, Throwable failure, String stage, long stageCount) {
        this.item = item;
        this.failure = failure;
        this.stage = stage;
        this.stageCount = stageCount;
    }

    @Override
    public Item getItem() {
        return item;
    }

    @Override
    public Throwable getFailure() {
        return failure;
    }

    @Override
    public String getStage() {
        return stage;
    }

    @Override
    public long getStageCount() {
        return stageCount;
    }
}
