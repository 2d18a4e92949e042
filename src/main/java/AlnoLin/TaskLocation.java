package AlnoLin;

/**
 * Posicao de uma tarefa encontrada: RecordID e indice na lista
 */
public final class TaskLocation {
    private Integer id;
    private int index;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
