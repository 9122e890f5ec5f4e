// Stand-in for ZBar's net.sourceforge.zbar.Symbol (the ZBar Android library is not served):
// one decoded barcode or QR code, as ImageScanner.getResults() gives it back.
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
