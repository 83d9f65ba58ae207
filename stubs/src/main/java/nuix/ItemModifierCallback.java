// Stand-in for the Nuix engine API (host program, not rebuilt): the code run by Item.modify.
package nuix;

public interface ItemModifierCallback {
    void execute(ItemModifier itemModifier);
}
