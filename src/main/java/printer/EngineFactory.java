package printer;

public interface EngineFactory {
    PrinterType create(PrinterType.Kind kind) throws Exception;
}
