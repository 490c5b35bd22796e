package printout;

/**
 * Where a receipt writer's printer commands are meant to go.
 */
public interface CommandWriter {
}
