package AlnoLin;

/**
 * Tarefa recebida por SMS e gravada no RecordStore do MobilDoMidlet
 */
public final class TaskRecord {
    /**
     * Stays null until a setter runs, so check it before unboxing.
     */
    private Integer recordId;
    private String code = "";
    private String status = "";
    private String operation = "";
    private String sender = "";
    private String description = "";
    private long timestamp;
    private String phone = "";

    public Integer getRecordId() {
        return recordId;
    }

    /**
     * Boxes the int so both overloads fill the same Integer field.
     */
    public void setRecordId(int recordId) {
        this.recordId = new Integer(recordId);
    }

    public void setRecordId(Integer recordId) {
        this.recordId = recordId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Endereco para a resposta: o remetente gravado, como URL sms://
     */
    public String parseSender() {
        // A sender already written as a URL comes back unchanged; a sender set to null throws
        // NullPointerException here.
        if (sender.startsWith("sms://")) {
            return sender;
        }
        return "sms://" + sender;
    }
}
