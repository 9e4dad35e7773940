// A shop's goods table; nothing in this game opens a shop.
public final class DataView {
}
