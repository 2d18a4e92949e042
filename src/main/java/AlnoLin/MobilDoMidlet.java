/*
 * Runs a phone client that receives task offers and status updates as SMS text on a configured
 * port, keeps each task in a record store, and shows the tasks in three screens for available,
 * running and completed work; taking or finishing a task sends a reply SMS. A MessageReceiver
 * thread turns each listener notification into a ReceivedMessage on incomingQueue. The anonymous
 * MessageProcessor thread validates, parses and applies each message to the Vectors, Lists and
 * store while holding the midlet's monitor, the same one commandAction holds. Each Vector of
 * TaskRecord objects is kept index-aligned with its List, and a task's status string (SR, EC, EX,
 * CC, CO) decides which Vector it lands in when loaded. The shared confirm form acts on whatever
 * currentMode and pendingAction describe, and language and operator settings live as one record in
 * a second store.
 */
package AlnoLin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * startApp, commandAction and destroyApp run on platform threads, while initialize starts two
 * worker threads; task data is guarded by the midlet monitor and the hand-off between the worker
 * threads by the queue Vectors.
 */
public class MobilDoMidlet extends MIDlet implements CommandListener {
    
    private String smsPort = "1123";
    /**
     * Task store name; each record holds code, status, operation, sender and description as UTF
     * strings followed by a long timestamp, in that order, as written by insertTaskRecord and
     * updateTaskRecord and read by loadTasks.
     */
    private final String dbName = "mobildb";
    /**
     * Set in initialize to "MobilDo " plus the MIDlet-Version property; used as the caption of the
     * main menu and the login list, and as the first line of the about text.
     */
    private String title = "";
    /**
     * Lets initialize run only once, because the platform calls startApp again when the midlet
     * resumes after pauseApp.
     */
    private boolean started = false;
    /**
     * Set when Login is chosen; decides whether Back on the about form returns to the main menu or
     * the login list, and whether the about form offers the settings command.
     */
    private boolean loggedIn = false;
    private Display display;
    private Form infoForm;
    private Form settingsForm;
    private Form confirmForm;
    private Form messageForm;
    private Form aboutForm;
    /**
     * The screen that the shared confirm form acts for and returns to; together with pendingAction
     * it tells the Yes branch of commandAction which operation to run.
     */
    private Displayable currentMode = null;
    /**
     * Marker of the action awaiting confirmation: "002" for take, "018" for finish, or one of the
     * three "Apagar ..." strings for deletes. It is never cleared, so the paths from the lists set
     * it before opening the confirm form, while the exit and message-form paths rely on
     * currentMode alone.
     */
    private String pendingAction = "";
    /**
     * Screen that Back on the message form returns to; set by each details handler before the form
     * is shown.
     */
    private Displayable returnScreen = null;
    private MessageReceiver receiver;
    private MessageProcessor processor;
    private MessageConnection conn;
    private RecordStore dbRS;
    /**
     * Store holding the single language and operator record; opened lazily by getDbConfig.
     */
    private RecordStore dbConfig;
    
    /**
     * Hand-off queue of ReceivedMessage objects: the MessageReceiver thread appends, the processor
     * thread takes from the front, and both synchronize and wait or notify on this Vector.
     */
    private Vector incomingQueue;

    /**
     * Tasks with status SR, index-aligned with availableList: element n is shown as item n, so
     * every add, set or remove must be applied to both at the same index.
     */
    private Vector tarefasDisponiveis = new Vector();
    /**
     * Tasks with status EC or EX, index-aligned with runningList.
     */
    private Vector tarefasEmExecucao = new Vector();    
    /**
     * Tasks with status CC or CO, index-aligned with completedList.
     */
    private Vector tarefasConcluidas = new Vector();
    
    private List loginList;
    private List mainMenu;
    private List availableList;
    private List runningList;
    private List completedList;
    private ChoiceGroup languageChoice;
    private ChoiceGroup operatorChoice;
    /**
     * Language the Texts object was built with at start-up; loadConfig reads it from the config
     * store.
     */
    private String language;
    /**
     * Language chosen on the settings form and written by saveConfig; texts is only created in
     * initialize, so a change shows after the next start.
     */
    private String savedLanguage = "ingles";
    /**
     * Operator name, "Claro" or "Tim"; it is loaded and saved with the language, and in this class
     * it is otherwise used only to preselect the settings form.
     */
    private String operator = "Claro";
    private Texts texts;

    /**
     * English is the fallback when the config store cannot be read; loadConfig overwrites it
     * otherwise.
     */
    public MobilDoMidlet() {
        this.language = "ingles";
    }
    
    private Command acceptCommand;
    private Command deleteCommand;
    private Command finishCommand;
    private Command settingsCommand;
    private Command confirmCommand;
    private Command cancelCommand;
    private Command detailsCommand;
    private Command saveCommand;
    private Command stopCommand;
    private Command exitCommand;
    private Command chooseCommand;
    private Command backCommand;
    
    /**
     * Screens, threads and the SMS connection are set up on the first call only; later calls
     * return at once.
     */
    public final void startApp() {
        if (!started) {
            initialize();
        }
    }

    /**
     * Only reads the current screen and discards it; the threads, the connection and the stores
     * stay open while paused.
     */
    public final void pauseApp() {
        try {
            display.getCurrent();
        } catch (Exception exception) {
        }        
    }

    /**
     * Stops the processor thread before the receiver, then closes the SMS connection and both
     * record stores. IOException and RecordStoreException are caught and ignored, and a failure
     * skips the remaining steps of the try block; the unconditional flag is not consulted.
     */
    public final void destroyApp(boolean unconditional) {
        try {
            this.processor.stop();
            this.receiver.stop();
            if (this.conn != null) {
                this.conn.close();
            }
            if(getDbRS() != null) {
                this.getDbRS().closeRecordStore();
            }
            if(this.dbConfig != null) {
                this.getDbConfig().closeRecordStore();
            }
            // Dropping the Vectors ends this midlet's references to the loaded tasks and any
            // queued messages.
            this.tarefasDisponiveis = null;
            this.tarefasEmExecucao = null;
            this.tarefasConcluidas = null;
            this.incomingQueue = null;
        } catch (IOException ioE) {
        } catch (RecordStoreException rsE) {
        }
    }

    /**
     * Order matters: loadConfig runs before Texts is built so the stored language is used, and
     * every getter that builds a screen needs texts. The three Vectors and Lists are filled from
     * the store before the SMS listener is attached, so an incoming update always finds the
     * persisted tasks.
     */
    private void initialize() {
        title = "MobilDo "+getAppProperty("MIDlet-Version");
        smsPort = getAppProperty("SMS-Port");
        loadConfig();
        texts = new Texts(this, this.language);
        display = Display.getDisplay(this);
        // Splash is created with the display, the login list and 3000; the login list is built
        // here by its getter, which needs texts to exist.
        new Splash(display, getLoginList(), 3000);
        // loadTasks scans the whole store on each of these three calls; SR must match exactly, EX
        // also takes EC, and CO also takes CC.
        tarefasDisponiveis = loadTasks("SR");
        System.out.println("tarefasDisponiveis.size = "+tarefasDisponiveis.size());
        fillList(getAvailableList(), tarefasDisponiveis);
        tarefasEmExecucao = loadTasks("EX");
        System.out.println("tarefasEmExecucao.size = "+tarefasEmExecucao.size());
        fillList(getRunningList(), tarefasEmExecucao);
        tarefasConcluidas = loadTasks("CO");
        System.out.println("tarefasConcluidas.size = "+tarefasConcluidas.size());
        fillList(getCompletedList(), tarefasConcluidas);
        Alert alert;
        try {
            // Created before both worker threads so the receiver and processor share this same
            // queue object.
            this.incomingQueue = new Vector();
            // The processor starts its own thread from its instance initializer only after the
            // lookup tables are filled, so validation never sees partly built tables.
            this.processor = new MessageProcessor() {

                private boolean stopped = false;
                // Characters accepted in a task code, with both cases of A to F included.
                private Vector hexDigits;
                private Vector decimalDigits;
                // Operation codes that isValidMessage accepts, 001 to 008; processTask acts only
                // on 001, 003, 004 and 005, so the other codes pass validation but change nothing.
                private Vector operations;

                {
                    hexDigits = new Vector();
                    decimalDigits = new Vector();
                    operations = new Vector();
                    hexDigits.addElement("0");
                    hexDigits.addElement("1");
                    hexDigits.addElement("2");
                    hexDigits.addElement("3");
                    hexDigits.addElement("4");
                    hexDigits.addElement("5");
                    hexDigits.addElement("6");
                    hexDigits.addElement("7");
                    hexDigits.addElement("8");
                    hexDigits.addElement("9");
                    hexDigits.addElement("A");
                    hexDigits.addElement("B");
                    hexDigits.addElement("C");
                    hexDigits.addElement("D");
                    hexDigits.addElement("E");
                    hexDigits.addElement("F");
                    hexDigits.addElement("a");
                    hexDigits.addElement("b");
                    hexDigits.addElement("c");
                    hexDigits.addElement("d");
                    hexDigits.addElement("e");
                    hexDigits.addElement("f");
                    decimalDigits.addElement("0");
                    decimalDigits.addElement("1");
                    decimalDigits.addElement("2");
                    decimalDigits.addElement("3");
                    decimalDigits.addElement("4");
                    decimalDigits.addElement("5");
                    decimalDigits.addElement("6");
                    decimalDigits.addElement("7");
                    decimalDigits.addElement("8");
                    decimalDigits.addElement("9");
                    operations.addElement("001");
                    operations.addElement("002");
                    operations.addElement("003");
                    operations.addElement("004");
                    operations.addElement("005");
                    operations.addElement("006");
                    operations.addElement("007");
                    operations.addElement("008");
                    (new Thread(this)).start();
                }

                // Waits on incomingQueue while it is empty and otherwise takes the oldest message;
                // the parsing and task updates happen outside the queue lock, so the receiver can
                // keep appending meanwhile. Messages with a receive error or a non-text payload
                // are dropped without an alert.
                public final void run() {
                    while (!stopped) {
                        ReceivedMessage message = null;
                        synchronized (incomingQueue) {
                            if (incomingQueue.isEmpty()) {
                                try {
                                    // A wake-up from notify, whether from a new message or from
                                    // stop, leaves message null and loops back to recheck stopped
                                    // and the queue.
                                    incomingQueue.wait();
                                } catch (InterruptedException e) {
                                }
                            } else {
                                message = (ReceivedMessage) incomingQueue.elementAt(0);
                                incomingQueue.removeElementAt(0);
                            }
                        }
                        if (message == null) {
                            continue;
                        }
                        if (message.error == null
                                && (message.message instanceof TextMessage)) {
                            TextMessage textm = (TextMessage) message.message;
                            // parseTask relies on the length, header, code and operation checks
                            // done here, so its substring indexes are always in range.
                            if (isValidMessage(textm)) {
                                TaskRecord tarefa = parseTask(textm);
                                // Holding the midlet's monitor, which commandAction also takes,
                                // keeps UI commands and incoming updates from interleaving on the
                                // Vectors, the Lists and the store.
                                synchronized (MobilDoMidlet.this) {
                                    processTask(tarefa);
                                }
                            }
                        }
                    }
                }

                // Sets the flag and wakes the thread under the queue lock; run exits at its next
                // loop check and leaves any still queued messages unprocessed.
                public final void stop() {
                    synchronized (incomingQueue) {
                        stopped = true;
                        incomingQueue.notify();
                    }
                }

                // Splits the payload at fixed positions after the 5-character header: characters 5
                // to 10 are the code, 11 to 13 are the operation and the rest is the description.
                // For "@@MDoA1B2C3001Fix pump" the code is "A1B2C3", the operation "001" and the
                // description "Fix pump". The sender comes from the message address and the
                // timestamp is the receipt time.
                private TaskRecord parseTask(TextMessage tMsg) {
                    TaskRecord result = new TaskRecord();
                    String txt = tMsg.getPayloadText();
                    result.setCode(txt.substring(5, 11));
                    result.setOperation(txt.substring(11, 14));
                    result.setDescription(txt.substring(14));
                    result.setSender(tMsg.getAddress());
                    result.setTimestamp(System.currentTimeMillis());
                    // Only 001 and 003 get a status here; 004 never stores the task and the 005
                    // branch of processTask sets its own status.
                    if(result.getOperation().equals("001")) {
                        result.setStatus("SR");
                    } else if (result.getOperation().equals("003")) {
                        result.setStatus("EX");
                    }
                    return result;
                }

                // trata as operações recebidas: 001 oferta, 003 confirmação, 004 recusa, 005 encerramento
                private void processTask(TaskRecord tarefa) {
                    Alert alert;
                    Displayable current;
                    TaskLocation local = new TaskLocation();
                    // Each branch first finds the existing task by code with findTask, which fills
                    // local with its record ID and Vector index; every update then uses that index
                    // on both the Vector and its List.
                    if (tarefa.getOperation().equals("001")) {
                        // A repeated offer for a code that is already available overwrites the
                        // stored record under the same record ID and replaces the list entry in
                        // place instead of adding a duplicate.
                        if(findTask(tarefa.getCode(), "SR", local)) {
                            // atualiza serviços disponíveis - tarefasDisponiveis
                            alert = new Alert(texts.info(), texts.task()+" "+tarefa.getCode()+" "+texts.updated()+". "+tarefa.getDescription(), null, AlertType.INFO);
                            alert.setTimeout(3000);
                            current = display.getCurrent();
                            display.vibrate(3000);
                            // The alert is shown only when the current screen is not itself an
                            // Alert, because Display.setCurrent rejects an Alert as the screen to
                            // return to.
                            if (!(current instanceof Alert)) {
                                display.setCurrent(alert, current);
                            }
                            // The new task object takes over the found record ID so
                            // updateTaskRecord overwrites the old record rather than adding one.
                            tarefa.setRecordId(local.getId());
                            updateTaskRecord(tarefa);
                            tarefasDisponiveis.setElementAt(tarefa, local.getIndex());
                            getAvailableList().set(local.getIndex(), tarefa.getCode()+"-"+tarefa.getDescription(), loadImage("/AlnoLin/images/disponivel.png"));
                        } else {
                            // recebeu uma nova oferta de serviço
                            alert = new Alert(texts.info(),texts.newOfferReceived()+" "+tarefa.getDescription(), null, AlertType.INFO);
                            alert.setTimeout(3000);
                            current = display.getCurrent();
                            display.vibrate(3000);
                            if (!(current instanceof Alert)) {
                                display.setCurrent(alert, current);
                            }
                            // insertTaskRecord runs before the task is added, so the stored object
                            // already carries the record ID that later updates and deletes need.
                            insertTaskRecord(tarefa);
                            tarefasDisponiveis.addElement(tarefa);
                            getAvailableList().append(tarefa.getCode()+"-"+tarefa.getDescription(), loadImage("/AlnoLin/images/tarefa16.png"));
                        }
                    } else if (tarefa.getOperation().equals("003")) {
                        // A confirmation for a code in the running list turns that task to EX with
                        // operation 003 and a green icon; a code not found there is ignored.
                        if(findTask(tarefa.getCode(), "EX", local)) {
                            // atualiza serviços em execução - tarefasEmExecucao
                            alert = new Alert(texts.info(), texts.task()+" "+tarefa.getCode()+" "+texts.confirmed()+". "+tarefa.getDescription(), null, AlertType.INFO);
                            alert.setTimeout(3000);
                            current = display.getCurrent();
                            display.vibrate(3000);
                            if (!(current instanceof Alert)) {
                                display.setCurrent(alert, current);
                            }
                            // Description, sender and timestamp come from the stored copy, so the
                            // stored fields win over those in the incoming message.
                            TaskRecord temp = (TaskRecord)tarefasEmExecucao.elementAt(local.getIndex());
                            tarefa.setRecordId(temp.getRecordId());
                            tarefa.setStatus("EX");
                            tarefa.setOperation("003");
                            tarefa.setDescription(temp.getDescription());
                            tarefa.setSender(temp.getSender());
                            tarefa.setTimestamp(temp.getTimestamp());
                            System.out.println(tarefa.getRecordId()+" "+tarefa.getCode()+" "+tarefa.getStatus()+" "+tarefa.getOperation()+" "+tarefa.getSender()+" "+tarefa.getDescription()+" "+tarefa.getTimestamp());
                            updateTaskRecord(tarefa);
                            tarefasEmExecucao.setElementAt(tarefa, local.getIndex());
                            getRunningList().set(local.getIndex(), tarefa.getCode()+"-"+tarefa.getDescription(), loadImage("/AlnoLin/images/green16.png"));
                        }                        
                    } else if (tarefa.getOperation().equals("004")) {
                        // A refusal removes the matching task from the store, the running Vector
                        // and the running List; a code not in the running list is ignored.
                        if(findTask(tarefa.getCode(), "EX", local)) {
                            // remove não pode executar a tarefa - tarefasEmExecucao
                            alert = new Alert(texts.info(), texts.task()+" "+tarefa.getCode()+" "+texts.refused()+". "+tarefa.getDescription(), null, AlertType.INFO);
                            alert.setTimeout(3000);
                            current = display.getCurrent();
                            display.vibrate(3000);
                            if (!(current instanceof Alert)) {
                                display.setCurrent(alert, current);
                            }
                            TaskRecord temp = (TaskRecord)tarefasEmExecucao.elementAt(local.getIndex());
                            // The record ID is taken from the stored copy, because the parsed
                            // message has none.
                            deleteTaskRecord(temp.getRecordId().intValue());
                            tarefasEmExecucao.removeElementAt(local.getIndex());
                            getRunningList().delete(local.getIndex());
                        }                        
                    } else if (tarefa.getOperation().equals("005")) {
                        // Searches the completed list, where finished tasks sit with status CC or
                        // CO; the match is rewritten as CO with operation 005 and a blue icon,
                        // keeping its stored description, sender and timestamp.
                        if(findTask(tarefa.getCode(), "CC", local)) {
                            alert = new Alert(texts.info(), texts.task()+" "+tarefa.getCode()+" "+texts.finished()+". "+tarefa.getDescription(), null, AlertType.INFO);
                            alert.setTimeout(3000);
                            current = display.getCurrent();
                            display.vibrate(3000);
                            if (!(current instanceof Alert)) {
                                display.setCurrent(alert, current);
                            }
                            TaskRecord temp = (TaskRecord)tarefasConcluidas.elementAt(local.getIndex());
                            tarefa.setRecordId(temp.getRecordId());
                            tarefa.setStatus("CO");
                            tarefa.setOperation("005");
                            tarefa.setDescription(temp.getDescription());
                            tarefa.setSender(temp.getSender());
                            tarefa.setTimestamp(temp.getTimestamp());
                            updateTaskRecord(tarefa);                            
                            tarefasConcluidas.setElementAt(tarefa, local.getIndex());
                            getCompletedList().set(local.getIndex(), tarefa.getCode()+"-"+tarefa.getDescription(), loadImage("/AlnoLin/images/blue16.png"));
                        }                        
                    }
                }
                
                // Turns each character into a one-character String and looks it up in hexDigits;
                // any miss makes the result false. An empty string yields true, but isValidMessage
                // always passes exactly six characters.
                private boolean isHexCode(String text) {
                    boolean result = true;
                    String s;
                    try {
                        for (int n = 0; n < text.length(); n++) {
                            char[] ch = {text.charAt(n)};
                            s = new String(ch);
                            if (!this.hexDigits.contains(s)) {
                                result = false;
                            }
                        }
                    } catch (Exception e) {
                    }
                    return result;
                }

                // Each failed check throws and is caught right here, so the method just answers
                // false; the exception texts are never shown.
                private boolean isValidMessage(TextMessage tMsg) {
                    boolean result = false;
                    String txt = tMsg.getPayloadText();
                    try {
                        // Fourteen characters cover header, code and operation, so a message with
                        // an empty description still passes.
                        if (txt.length() < 14) {
                            throw new Exception("Tamanho inválido.");
                        }
                        if (!txt.startsWith("@@MDo")) {
                            throw new Exception("Cabeçalho inválido.");
                        }
                        if (!isHexCode(txt.substring(5, 11))) {
                            throw new Exception("Código inválido.");
                        }
                        if (!isKnownOperation(txt.substring(11, 14))) {
                            throw new Exception("Operação inválida.");
                        }
                        result = true;
                    } catch (Exception e) {
                    }
                    return result;
                }

                private boolean isKnownOperation(String txt) {
                    return this.operations.contains(txt);
                }
            };
            // Constructing the receiver starts its thread; it pushes onto the same incomingQueue
            // that the processor waits on.
            this.receiver = new MessageReceiver(incomingQueue);
            // Server-mode connection on the configured port; registering the receiver as listener
            // makes each incoming SMS notify it.
            this.conn = (MessageConnection) Connector.open("sms://:" + this.smsPort);
            this.conn.setMessageListener(this.receiver);
        } catch (IOException IOEx) {
            alert = new Alert("Erro", IOEx.getMessage(), null, AlertType.ERROR);
            alert.setTimeout(5000);
            display.setCurrent(alert, getMainMenu());
        } catch (Exception ex) {
            alert = new Alert("Erro", ex.getMessage(), null, AlertType.ERROR);
            alert.setTimeout(5000);
            display.setCurrent(alert, getMainMenu());
        }
        started = true;
    }

    /**
     * Dispatches first on the screen that fired and then on the command, because Back, Delete,
     * Details and Choose are single shared instances added to several screens. Being synchronized,
     * it never runs together with processTask.
     */
    public final synchronized void commandAction(Command comm, Displayable disp) {
        Alert alert;
        Displayable current;
        TaskLocation local = new TaskLocation();
        if(disp == this.mainMenu) {
            if(comm == this.exitCommand) {
                currentMode = this.mainMenu;
                display.setCurrent(getConfirmForm(texts.confirm(), texts.quitPrompt()));
            } else if (comm == this.chooseCommand) {
                // Indexes follow the append order in getMainMenu: 0 running, 1 available, 2
                // completed, 3 help, 4 about.
                int selected = getMainMenu().getSelectedIndex();
                if (selected == 0) {
                   display.setCurrent(getRunningList());
                } else if (selected == 2) {
                   display.setCurrent(getCompletedList());
                } else if (selected == 1) {
                   display.setCurrent(getAvailableList());
                } else if (selected == 3) {
                   display.setCurrent(getInfoForm());
                } else if (selected == 4) {
                   display.setCurrent(getAboutForm());
                }
            }
        } else if (disp == this.loginList) {
            if(comm == this.exitCommand) {
                // Clearing the screen, then destroyApp, then notifyDestroyed is the shutdown
                // sequence every exit path here uses.
                display.setCurrent(null);
                this.destroyApp(true);
                this.notifyDestroyed();
            } else if (comm == this.chooseCommand) {
                // Index 0 is login and 1 is about, matching the append order in getLoginList.
                int selected = getLoginList().getSelectedIndex();
                if (selected == 0) {
                   loggedIn = true;
                   display.setCurrent(getMainMenu());
                } else if (selected == 1) {
                   display.setCurrent(getAboutForm());
                } else 
                if (selected == 2) {
                   display.setCurrent(null);
                   this.destroyApp(true);
                   this.notifyDestroyed();
                }
            }
        } else if (disp == this.confirmForm) {            
            // Runs whatever currentMode and pendingAction describe, then returns to currentMode;
            // take and finish return early instead, after showing an alert that itself leads back
            // to currentMode.
            if (comm == confirmCommand) {
                if (currentMode == mainMenu) {
                    display.setCurrent(null);
                    this.destroyApp(true);
                    this.notifyDestroyed();
                } else {
                    // Deletes are checked first because currentMode alone cannot tell a delete
                    // from a take on the same list.
                    if (currentMode == availableList && pendingAction.equals("Apagar Disponivel")) {
                        deleteSelectedTask(tarefasDisponiveis, getAvailableList());
                    } else if (currentMode == runningList && pendingAction.equals("Apagar Execucao")) {
                        deleteSelectedTask(tarefasEmExecucao, getRunningList());
                    } else if (currentMode == availableList || currentMode == messageForm) {
                        // With an empty available list nothing is sent and the form just returns
                        // to currentMode.
                        if (this.availableList.size() > 0) {
                            TaskRecord taskRecord = (TaskRecord) tarefasDisponiveis.elementAt(getAvailableList().getSelectedIndex());
                            final TaskRecord outgoing = buildTask("002", taskRecord);
                            // The send runs on its own thread, started from the instance
                            // initializer, so network I/O does not block this handler while it
                            // holds the midlet lock.
                            new Runnable() {
                                private TaskRecord record = null;

                                {
                                    record = outgoing;
                                    new Thread(this).start();
                                }

                                public final void run() {
                                    System.out.println("Transmissor:run()");
                                    String address = record.getPhone();
                                    System.out.println("Transmissor:run()->address = " + address);
                                    // The outgoing text is "MDo" followed by the code, operation
                                    // and description of the record that buildTask produced.
                                    String msg = "MDo" + record.getCode() + record.getOperation() + record.getDescription();
                                    try {
                                        TextMessage tMsg = (TextMessage) conn.newMessage("text");
                                        tMsg.setAddress(address);
                                        tMsg.setPayloadText(msg);
                                        // A separate client connection to the address carries the
                                        // send and is closed in finally; the message object itself
                                        // is created from the server connection conn.
                                        MessageConnection transmitter = (MessageConnection) Connector.open(address);
                                        try {
                                            transmitter.send(tMsg);
                                            System.out.println("Transmissor:Mensagem Enviada!");
                                        } finally {
                                            transmitter.close();
                                        }
                                    } catch (Throwable e) {
                                        System.out.println("**Erro** Transmissor():run() ");
                                        e.printStackTrace();
                                    }
                                }
                            };
                            
                            alert = new Alert(texts.info(), texts.takenMessageSent(), null, AlertType.INFO);
                            alert.setTimeout(3000);
                            display.setCurrent(alert, currentMode);
                            // The task becomes EC with operation 002 and is persisted before it
                            // moves; it stays in the running list with a yellow icon until a 003
                            // turns it EX.
                            taskRecord.setStatus("EC");
                            taskRecord.setOperation("002");
                            updateTaskRecord(taskRecord);
                            // The Vector entry is removed before the List item because deleting
                            // from the List can move its selection, and both removals must use the
                            // same index.
                            tarefasDisponiveis.removeElementAt(getAvailableList().getSelectedIndex());
                            getAvailableList().delete(getAvailableList().getSelectedIndex());
                            tarefasEmExecucao.addElement(taskRecord);
                            getRunningList().append(taskRecord.getCode()+"-"+taskRecord.getDescription(), loadImage("/AlnoLin/images/yellow16.png"));
                            return;
                        }                        
                    } else if (currentMode == runningList) {
                        // Finishing sends operation 018 for the selected running task on its own
                        // thread, in the same way as the take path above.
                        final TaskRecord temp = (TaskRecord) tarefasEmExecucao.elementAt(getRunningList().getSelectedIndex());
                        final TaskRecord outgoing = buildTask("018", temp);
                        new Runnable() {

                            private TaskRecord record = null;

                            {
                                record = outgoing;
                                new Thread(this).start();
                            }

                            public final void run() {
                                System.out.println("Transmissor:run()");
                                String address = record.getPhone();
                                System.out.println("Transmissor:run()->address = " + address);
                                String msg = "MDo" + record.getCode() + record.getOperation() + record.getDescription();
                                try {
                                    TextMessage tMsg = (TextMessage) conn.newMessage("text");
                                    tMsg.setAddress(address);
                                    tMsg.setPayloadText(msg);
                                    MessageConnection transmitter = (MessageConnection) Connector.open(address);
                                    try {
                                        transmitter.send(tMsg);
                                        System.out.println("Transmissor:Mensagem Enviada!");
                                    } finally {
                                        transmitter.close();
                                    }
                                } catch (Throwable e) {
                                    System.out.println("**Erro** Transmissor():run() ");
                                    e.printStackTrace();
                                }
                            }
                        };
                        alert = new Alert(texts.info(), texts.finishMessageSent(), null, AlertType.INFO);
                        alert.setTimeout(3000);
                        display.setCurrent(alert, currentMode);
                        // The task is marked CC with operation 018 and moved to the completed list
                        // with a yellow icon; a later 005 turns it CO and blue.
                        temp.setStatus("CC");
                        temp.setOperation("018");
                        updateTaskRecord(temp);
                        // Same order as for a take: Vector first, then List, both at the still
                        // unchanged selected index.
                        tarefasEmExecucao.removeElementAt(getRunningList().getSelectedIndex());
                        getRunningList().delete(getRunningList().getSelectedIndex());
                        tarefasConcluidas.addElement(temp);
                        getCompletedList().append(temp.getCode()+"-"+temp.getDescription(), loadImage("/AlnoLin/images/yellow16.png"));
                        return;
                    } else if (currentMode == completedList) {
                        if (this.pendingAction.equals("Apagar Concluida")) {
                            // The record ID comes from the selected task, but the Vector and List
                            // index come from findTask, which is the first completed task with the
                            // same code.
                            final TaskRecord temp = (TaskRecord) tarefasConcluidas.elementAt(getCompletedList().getSelectedIndex());
                            if (findTask(temp.getCode(), "CO", local)) {
                                deleteTaskRecord(temp.getRecordId().intValue());
                                tarefasConcluidas.removeElementAt(local.getIndex());
                                getCompletedList().delete(local.getIndex());
                            }
                        }
                    }
                }
                display.setCurrent(currentMode);
            } else if (comm == cancelCommand) {
                display.setCurrent(currentMode);
            }
        } else if (disp == this.availableList) {
            if (comm == backCommand) {
                display.setCurrent(getMainMenu());
            } else if (comm == acceptCommand) {
                // Setting pendingAction to 002 keeps a delete marker left over from an earlier
                // action from turning this Yes into a delete.
                currentMode = availableList;
                pendingAction = "002";
                display.setCurrent(getConfirmForm(texts.confirm(), texts.takeConfirmation()));
            } else if (comm == detailsCommand) {
                if(this.availableList.size() > 0){
                    // The details form gets the accept command so the task can be taken from
                    // there; Back and Accept on that form remove it again, so later detail views
                    // from other lists offer only Back.
                    TaskRecord temp = (TaskRecord)tarefasDisponiveis.elementAt(getAvailableList().getSelectedIndex());
                    String title = texts.taskDetail()+temp.getCode();
                    String card = "De: "+temp.getSender()+"\n";
                    String content = card+"Em: "+temp.getTimestamp()+"\n";
                    content += temp.getDescription();
                    returnScreen = availableList;
                    getMessageForm(title, content).addCommand(getAcceptCommand());
                    display.setCurrent(messageForm);
                }
            } else if (comm == deleteCommand) {
                if (this.availableList.size() > 0) {
                    currentMode = availableList;
                    pendingAction = "Apagar Disponivel";
                    display.setCurrent(getConfirmForm(texts.confirm(), texts.deleteConfirmation()));
                }
            }
        } else if (disp == this.runningList) {
            TaskRecord temp;
            if (comm == backCommand) {
                display.setCurrent(getMainMenu());
            } else if (comm == detailsCommand) {
                //Mostra a descrição da tarefa selecionada
                if(this.runningList.size() > 0){
                    temp = (TaskRecord)tarefasEmExecucao.elementAt(getRunningList().getSelectedIndex());
                    String title = "Detalhe Tarefa #"+temp.getCode();
                    String card = "De: "+temp.getSender()+"\n";
                    String content = card+"Em: "+temp.getTimestamp()+"\n";
                    content += temp.getDescription();
                    returnScreen = runningList;
                    display.setCurrent(getMessageForm(title, content));
                }
            } else if (comm == finishCommand) {
                // conclui a tarefa
                if (this.runningList.size() > 0) {
                    temp = (TaskRecord) tarefasEmExecucao.elementAt(getRunningList().getSelectedIndex());
                    // EC tasks, still waiting for a 003 confirmation, cannot be finished, and the
                    // delete path below refuses them the same way; only EX tasks reach the confirm
                    // form.
                    if (temp.getStatus().equals("EC")) {
                        alert = new Alert(texts.info(), texts.finishHint(), null, AlertType.INFO);
                        alert.setTimeout(3000);
                        current = display.getCurrent();
                        display.setCurrent(alert, current);
                    } else {
                        currentMode = runningList;
                        pendingAction = "018";
                        display.setCurrent(getConfirmForm(texts.confirm(), texts.finishConfirmation()));
                    }
                }
            } else if (comm == deleteCommand) {
                // solicita apagar tarefa
                if (this.runningList.size() > 0) {
                    temp = (TaskRecord) tarefasEmExecucao.elementAt(getRunningList().getSelectedIndex());
                    if (temp.getStatus().equals("EC")) {
                        alert = new Alert(texts.info(), "Somente tarefas confirmadas (verdes) podem ser apagadas.", null, AlertType.INFO);
                        alert.setTimeout(3000);
                        current = display.getCurrent();
                        display.setCurrent(alert, current);
                    } else {
                        currentMode = runningList;
                        pendingAction = "Apagar Execucao";
                        display.setCurrent(getConfirmForm(texts.confirm(), texts.deleteConfirmation()));
                    }
                }
            }            
        } else if (disp == this.completedList) {
            TaskRecord temp;
            if (comm == backCommand) {
                display.setCurrent(getMainMenu());
            } else if (comm == deleteCommand) {
                // solicita apagar tarefa
                if (this.completedList.size() > 0) {
                    currentMode = completedList;
                    pendingAction = "Apagar Concluida";
                    display.setCurrent(getConfirmForm(texts.confirm(), texts.deleteConfirmation()));
                }
            } else if (comm == detailsCommand) {
                // Built the same way as the other details views, but in a single expression.
                if (this.completedList.size() > 0) {
                    temp = (TaskRecord) tarefasConcluidas.elementAt(getCompletedList().getSelectedIndex());
                    returnScreen = completedList;
                    display.setCurrent(getMessageForm(texts.taskDetail()+temp.getCode(), "De: "+temp.getSender()+"\nEm: "+temp.getTimestamp()+"\n"+temp.getDescription()));
                }
            }            
        } else if (disp == this.infoForm) {
            if (comm == backCommand) {
                display.setCurrent(getMainMenu());
            }            
        } else if (disp == this.aboutForm) {
            if (comm == backCommand) {
                // The about form is reachable both before and after login, so Back uses loggedIn
                // to pick the screen to return to.
                if(loggedIn) {
                    display.setCurrent(getMainMenu());
                } else {
                    display.setCurrent(getLoginList());
                }
            } else if(comm == settingsCommand) {
                display.setCurrent(getSettingsForm());
            }            
        } else if (disp == this.messageForm) {
            if (comm == backCommand) {
                this.messageForm.removeCommand(getAcceptCommand());
                display.setCurrent(returnScreen);
            } else if(comm == acceptCommand) {
                this.messageForm.removeCommand(getAcceptCommand());
                // With currentMode set to the message form, the Yes goes to the take branch
                // without needing a pendingAction.
                currentMode = this.messageForm;
                display.setCurrent(getConfirmForm(texts.confirm(), texts.takeConfirmation()));
            }            
        } else if (disp == this.settingsForm) {
            if (comm == this.backCommand) {
                display.setCurrent(getAboutForm());
            } else if(comm == this.saveCommand) {
                // Indexes 0 and 1 follow the English/Portugues and Claro/Tim order of the choice
                // groups; -1 means nothing is selected and keeps the current value.
                if (this.languageChoice.getSelectedIndex() != -1) {
                    if(this.languageChoice.getSelectedIndex() == 0){
                        this.savedLanguage = "ingles";
                    } else if(this.languageChoice.getSelectedIndex() == 1){
                        this.savedLanguage = "portugues";
                    }
                }
                if (this.operatorChoice.getSelectedIndex() != -1) {
                    if(this.operatorChoice.getSelectedIndex() == 0){
                        this.operator = "Claro";
                    } else if(this.operatorChoice.getSelectedIndex() == 1){
                        this.operator = "Tim";
                    }
                }
                // Writes config record 1; the new language only shows after a restart, because
                // texts is built once.
                saveConfig();
                alert = new Alert(texts.info(),texts.configurationSaved() , null, AlertType.INFO);
                alert.setTimeout(5000);
                display.setCurrent(alert, getAboutForm());
            }
        }
    }

    /**
     * Built once; it has a title and Back but no items.
     */
    private Form getInfoForm() {
        if (this.infoForm == null) {
            this.infoForm = new Form(texts.help());
            infoForm.addCommand(getBackCommand());
            infoForm.setCommandListener(this);
        }
        return this.infoForm;
    }
    
    /**
     * Built once, but its selections are reset from savedLanguage and operator on every fetch, so
     * unsaved choices are discarded when the form is opened again.
     */
    private Form getSettingsForm() {
        if (this.settingsForm == null) {
            this.settingsForm = new Form(texts.configuration());
            settingsForm.append(getLanguageChoice());
            settingsForm.append(getOperatorChoice());
            settingsForm.addCommand(getBackCommand());
            settingsForm.addCommand(getSaveCommand());
            settingsForm.setCommandListener(this);
        }
        if(savedLanguage.equals("ingles")) {
            this.getLanguageChoice().setSelectedIndex(0, true);
        } else if(savedLanguage.equals("portugues")) {
            this.getLanguageChoice().setSelectedIndex(1, true);
        }
        if(operator.equals("Claro")) {
            this.getOperatorChoice().setSelectedIndex(0, true);
        } else if(operator.equals("Tim")) {
            this.getOperatorChoice().setSelectedIndex(1, true);
        }
        return this.settingsForm;
    }

    /**
     * One confirm form is reused for every question: later calls clear its items and put in the
     * new title and text.
     */
    private Form getConfirmForm(String title, String content) {
        if (this.confirmForm == null) {
            this.confirmForm = new Form(title);
            this.confirmForm.append(content);
            confirmForm.addCommand(getConfirmCommand());
            confirmForm.addCommand(getCancelCommand());
            confirmForm.setCommandListener(this);
        } else {
            this.confirmForm.deleteAll();
            this.confirmForm.setTitle(title);
            this.confirmForm.append(content);
        }
        return this.confirmForm;
    }

    /**
     * Reused like the confirm form; only Back is added here, and callers add Accept when a task
     * can be taken from the details view.
     */
    private Form getMessageForm(String title, String msg) {
        /**
         * Recebe Titulo/cabecalho Msg/conteúdo
         */
        if (this.messageForm == null) {
            this.messageForm = new Form(title);
            this.messageForm.append(msg);
            messageForm.addCommand(getBackCommand());
            messageForm.setCommandListener(this);
        } else {
            this.messageForm.deleteAll();
            this.messageForm.setTitle(title);
            this.messageForm.append(msg);
        }
        return this.messageForm;
    }

    /**
     * Built once with the title and the about text; the settings command is added on each call
     * made after login, and adding a command a screen already has does nothing.
     */
    private Form getAboutForm() {
        if (this.aboutForm == null) {
            this.aboutForm = new Form(texts.about()+" - "+"MobilDo");
            this.aboutForm.append(loadImage("/AlnoLin/images/MobilDoT.png"));
            String content = title+"\n";
            content += texts.aboutText();
            this.aboutForm.append(content);
            aboutForm.addCommand(getBackCommand());
            aboutForm.setCommandListener(this);
        }
        if(loggedIn) {
            aboutForm.addCommand(getSettingsCommand());
        }
        return this.aboutForm;
    }

    /**
     * The item order here fixes the index mapping that commandAction uses for the main menu.
     */
    private List getMainMenu() {
        if (this.mainMenu == null) {
            this.mainMenu = new List(title, List.IMPLICIT);
            this.mainMenu.append(texts.tasksOngoing(), loadImage("/AlnoLin/images/executando16.png"));
            this.mainMenu.append(texts.tasksAvailable(), loadImage("/AlnoLin/images/tarefa16.png"));
            this.mainMenu.append(texts.tasksDone(), loadImage("/AlnoLin/images/blue16.png"));
            this.mainMenu.append(texts.help(), loadImage("/AlnoLin/images/question16.png"));
            this.mainMenu.append(texts.about(), loadImage("/AlnoLin/regie2.png"));
            mainMenu.addCommand(getChooseCommand());
            mainMenu.setSelectCommand(getChooseCommand());
            mainMenu.addCommand(getExitCommand());
            mainMenu.setCommandListener(this);
        }
        return this.mainMenu;
    }
    
    /**
     * Two items, login and about, with exit offered as a command.
     */
    private List getLoginList() {
        if (this.loginList == null) {
            this.loginList = new List(title, List.IMPLICIT);
            this.loginList.append(texts.login(), loadImage("/AlnoLin/images/login16.png"));
            this.loginList.append(texts.about(), loadImage("/AlnoLin/regie2.png"));
            loginList.addCommand(getChooseCommand());
            loginList.addCommand(getExitCommand());
            loginList.setSelectCommand(getChooseCommand());
            loginList.setCommandListener(this);
        }
        return this.loginList;
    }

    /**
     * Details is also the select command, so pressing select on a running task opens its details.
     */
    private List getRunningList() {
        if (this.runningList == null) {
            this.runningList = new List(texts.tasksOngoing(), List.IMPLICIT);
            runningList.addCommand(getFinishCommand());
            runningList.addCommand(getStopCommand());
            runningList.addCommand(getDeleteCommand());
            runningList.addCommand(getBackCommand());
            runningList.addCommand(getDetailsCommand());
            runningList.setSelectCommand(getDetailsCommand());
            runningList.setCommandListener(this);
        }
        return this.runningList;
    }
    
    private List getAvailableList() {
        if (this.availableList == null) {
            this.availableList = new List(texts.tasksAvailable(), List.IMPLICIT);
            availableList.addCommand(getAcceptCommand());
            availableList.addCommand(getDetailsCommand());
            availableList.addCommand(getDeleteCommand());
            availableList.addCommand(getBackCommand());
            availableList.setCommandListener(this);
        }
        return this.availableList;
    }

    private List getCompletedList() {
        if (this.completedList == null) {
            this.completedList = new List(texts.tasksDone(), List.IMPLICIT);
            completedList.addCommand(getDetailsCommand());
            completedList.addCommand(getDeleteCommand());
            completedList.addCommand(getBackCommand());
            completedList.setCommandListener(this);
        }
        return this.completedList;
    }

    /**
     * The choice order must match the index mapping in commandAction and in getSettingsForm.
     */
    private ChoiceGroup getLanguageChoice() {
        if (this.languageChoice == null) {
            String[] languages = new String[]{"English", "Portugues"};
            this.languageChoice = new ChoiceGroup(this.texts.languageLabel(), Choice.EXCLUSIVE, languages, null);
        }
        return languageChoice;
    }

    private ChoiceGroup getOperatorChoice() {
        if (this.operatorChoice == null) {
            String[] operators = new String[]{"Claro", "Tim"};
            this.operatorChoice = new ChoiceGroup(this.texts.serviceOperator(), Choice.EXCLUSIVE, operators, null);
        }
        return operatorChoice;
    }

    /**
     * Commands are created lazily with labels from texts, so texts must exist before any screen is
     * built; each is one shared instance that commandAction tells apart by identity.
     */
    private Command getAcceptCommand() {
        if (this.acceptCommand == null) {
            this.acceptCommand = new Command(this.texts.take(), Command.ITEM, 1);
        }
        return this.acceptCommand;
    }

    private Command getDeleteCommand() {
        if (this.deleteCommand == null) {
            this.deleteCommand = new Command(this.texts.delete(), Command.ITEM, 1);
        }
        return this.deleteCommand;
    }

    private Command getFinishCommand() {
        if (this.finishCommand == null) {
            this.finishCommand = new Command(this.texts.finish(), Command.ITEM, 1);
        }
        return this.finishCommand;
    }

    private Command getSettingsCommand() {
        if (this.settingsCommand == null) {
            this.settingsCommand = new Command(this.texts.configuration(), Command.ITEM, 1);
        }
        return this.settingsCommand;
    }

    private Command getCancelCommand() {
        if (this.cancelCommand == null) {
            this.cancelCommand = new Command(this.texts.no(), Command.CANCEL, 1);
        }
        return this.cancelCommand;
    }

    private Command getConfirmCommand() {
        if (this.confirmCommand == null) {
            this.confirmCommand = new Command(this.texts.yes(), Command.OK, 1);
        }
        return this.confirmCommand;
    }

    private Command getDetailsCommand() {
        if (this.detailsCommand == null) {
            this.detailsCommand = new Command(this.texts.detail(), Command.OK, 1);
        }
        return this.detailsCommand;
    }

    private Command getStopCommand() {
        if (this.stopCommand == null) {
            this.stopCommand = new Command(this.texts.stop() , Command.ITEM, 1);
        }
        return this.stopCommand;
    }

    private Command getExitCommand() {
        if (this.exitCommand == null) {
            this.exitCommand = new Command(this.texts.quit(), Command.EXIT, 1);
        }
        return this.exitCommand;
    }

    private Command getSaveCommand() {
        if (this.saveCommand == null) {
            this.saveCommand = new Command(this.texts.save(), Command.OK, 1);
        }
        return this.saveCommand;
    }
    
    private Command getChooseCommand() {
        if (this.chooseCommand == null) {
            this.chooseCommand = new Command(this.texts.selectLabel(), Command.OK, 1);
        }
        return this.chooseCommand;
    }

    private Command getBackCommand() {
        if (this.backCommand == null) {
            this.backCommand = new Command(this.texts.back(), Command.BACK, 1);
        }
        return this.backCommand;
    }

    /**
     * Returns null when the resource cannot be read; List.append accepts a null image, so a
     * missing icon only leaves that entry without one.
     */
    private Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException ioe) {
            System.out.println("get_Image()=null");
        }
        return image;
    }

    /**
     * Opens or creates the task store on first use; it returns null if opening fails, and a later
     * call tries again.
     */
    private RecordStore getDbRS() {
        if (this.dbRS == null) {
            try {
                this.dbRS = RecordStore.openRecordStore(dbName, true);
            } catch (RecordStoreException rsE) {
            }
        }
        return this.dbRS;
    }

    /**
     * A newly created store is empty, so a default record is written; as the first record it gets
     * ID 1, the ID that saveConfig and loadConfig use.
     */
    private RecordStore getDbConfig() {
        if (this.dbConfig == null) {
            try {
                this.dbConfig = RecordStore.openRecordStore("dbConfig", true);
                if (this.dbConfig.getNumRecords() == 0) {
                    writeDefaultConfig();
                }
            } catch (RecordStoreException rsE) {
                System.out.println("Erro em get_RSConfig():" + rsE.getMessage());
            }
        }
        return this.dbConfig;
    }
    
    /**
     * Called from getDbConfig after dbConfig is assigned, so its own getDbConfig call returns the
     * open store instead of recursing. Writes the language, then the operator, as UTF strings.
     */
    private void writeDefaultConfig() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        try {
            daos.writeUTF(this.language);
            daos.writeUTF(this.operator);
            daos.close();
            byte[] record = baos.toByteArray();
            this.getDbConfig().addRecord(record, 0, record.length);
        } catch (RecordStoreException rsE) {
            System.out.println("|]}>ERRO<{[|ConfigIncluir():" + rsE.getMessage());
        } catch (IOException ioE) {
            System.out.println("|]}>ERRO<{[|ConfigIncluir():" + ioE.getMessage());
        }
    }

    /**
     * Overwrites record 1 with savedLanguage and operator, in the order loadConfig reads them.
     */
    private void saveConfig() {
        ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
        DataOutputStream dos1 = new DataOutputStream(baos1);
        try {
            dos1.writeUTF(this.savedLanguage);
            dos1.writeUTF(this.operator);
            byte[] record = baos1.toByteArray();
            this.getDbConfig().setRecord(1, record, 0, record.length);
            dos1.close();
            baos1.close();
        } catch (RecordStoreException rsE) {
            System.out.println("#Erro em ConfigAlterar():" + rsE.getMessage());
        } catch (IOException ioE) {
            System.out.println("#Erro em ConfigAlterar():" + ioE.getMessage());
        }
    }

    /**
     * Reads the language and operator from record 1; if the store fails, saveConfig tries to
     * rewrite the record from the current values. Either way savedLanguage ends equal to the
     * language in use.
     */
    private void loadConfig() {
        try {
            byte[] record = this.getDbConfig().getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            this.language = dis.readUTF();
            this.operator = dis.readUTF();
            dis.close();
            bais.close();
        } catch (RecordStoreException rsE) {
            System.out.println("ConfigCarregar():eRS." + rsE.getMessage());
            saveConfig();
        } catch (IOException ioE) {
            System.out.println("ConfigCarregar():eIO." + ioE.getMessage());
        }
        this.savedLanguage = this.language;
    }
    
    /**
     * The reply record holds only the code, a phone taken from parseSender on the stored task, and
     * the new operation.
     */
    private TaskRecord buildTask(String operation, TaskRecord temp) {
        TaskRecord tarefa = new TaskRecord();
        tarefa.setCode(temp.getCode());
        tarefa.setPhone(temp.parseSender());
        tarefa.setOperation(operation);
        return tarefa;
    }

    /**
     * Serializes every field in the store layout and overwrites the record under tarefa's record
     * ID, so that ID must already be set by insertTaskRecord, loadTasks or a copy from a stored
     * task.
     */
    private void updateTaskRecord(TaskRecord tarefa) {
        ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
        DataOutputStream dos1 = new DataOutputStream(baos1);
        try {
            dos1.writeUTF(tarefa.getCode());
            dos1.writeUTF(tarefa.getStatus());
            dos1.writeUTF(tarefa.getOperation());
            dos1.writeUTF(tarefa.getSender());
            dos1.writeUTF(tarefa.getDescription());
            dos1.writeLong(tarefa.getTimestamp());
            byte[] record = baos1.toByteArray();
            this.getDbRS().setRecord(tarefa.getRecordId(), record, 0, record.length);
            dos1.close();
            baos1.close();
        } catch (RecordStoreException rsE) {
            System.out.println("#Erro em TarefaAlterar():" + rsE.getMessage());
        } catch (IOException ioE) {
            System.out.println("#Erro em TarefaAlterar():" + ioE.getMessage());
        }
    }

    /**
     * A missing or already deleted record ID is ignored, so deleting the same ID twice leaves the
     * store unchanged.
     */
    private void deleteTaskRecord(int recordId) {
        if (this.getDbRS() != null) {
            try {
                this.getDbRS().deleteRecord(recordId);
            } catch (InvalidRecordIDException iridE) {
            } catch (RecordStoreException rsE) {
            }
        }
    }

    /**
     * Reads the selected index three times; removing the Vector entry before deleting the List
     * item keeps all three reads on the same selection.
     */
    private void deleteSelectedTask(Vector tarefas, List list) {
        TaskRecord temp = (TaskRecord) tarefas.elementAt(list.getSelectedIndex());
        deleteTaskRecord(temp.getRecordId().intValue());
        tarefas.removeElementAt(list.getSelectedIndex());
        list.delete(list.getSelectedIndex());
    }

    /**
     * Linear search by code in the Vector named by listName, where CO and CC both mean the
     * completed Vector. The first match stores its record ID and index in local and returns true;
     * an empty or unknown name, or no match, returns false and leaves local untouched.
     */
    private boolean findTask(String code, String listName, TaskLocation local) {
        /**
         * TarefaExiste: Método que localiza uma tarefa a partir do seu código e
         * do nome da lista. Returna true se a encontrar e grava o RecordID.
         */
        int n = 0;
        System.out.println("TarefaExiste("+code+","+listName+")");
        if(!listName.equals("")) {
            if (listName.equals("SR")) {
                if (tarefasDisponiveis.size() > 0) {
                    for (n = 0; n < tarefasDisponiveis.size(); n++) {
                        TaskRecord temp = (TaskRecord) tarefasDisponiveis.elementAt(n);
                        if (temp.getCode().equals(code)) {
                            local.setId(temp.getRecordId());
                            local.setIndex(n);
                            return true;
                        }
                    }
                }
            } else if (listName.equals("EX")) {
                if (tarefasEmExecucao.size() > 0) {
                    for (n = 0; n < tarefasEmExecucao.size(); n++) {
                        TaskRecord temp = (TaskRecord) tarefasEmExecucao.elementAt(n);
                        if (temp.getCode().equals(code)) {
                            local.setId(temp.getRecordId());
                            local.setIndex(n);
                            return true;
                        }
                    }
                }
            } else if (listName.equals("CO") || listName.equals("CC")) {
                if (tarefasConcluidas.size() > 0) {
                    for (n = 0; n < tarefasConcluidas.size(); n++) {
                        TaskRecord temp = (TaskRecord) tarefasConcluidas.elementAt(n);
                        if (temp.getCode().equals(code)) {
                            local.setId(temp.getRecordId());
                            local.setIndex(n);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The stored timestamp is the write time rather than tarefa's own, which parseTask set moments
     * earlier; the ID returned by addRecord is put back on tarefa.
     */
    private void insertTaskRecord(TaskRecord tarefa) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(tarefa.getCode());
            dos.writeUTF(tarefa.getStatus());
            dos.writeUTF(tarefa.getOperation());
            dos.writeUTF(tarefa.getSender());
            dos.writeUTF(tarefa.getDescription());
            dos.writeLong(System.currentTimeMillis());
            dos.close();
            byte[] record = baos.toByteArray();
            tarefa.setRecordId(this.getDbRS().addRecord(record, 0, record.length));
        } catch (RecordStoreException rsE) {
            System.out.println("|]}>ERRO<{[|TarefaIncluir():" + rsE.getMessage());
        } catch (IOException ioE) {
            System.out.println("|]}>ERRO<{[|TarefaIncluir():" + ioE.getMessage());
        }
    }

    /**
     * Walks every record in the store, decodes it in write order and keeps it if its status passes
     * filter: an empty filter keeps all, EX also accepts EC, CO also accepts CC, and any other
     * filter must match exactly. With no comparator the enumeration order is
     * implementation-defined, so list order after a restart may differ from arrival order. On an
     * error the tasks read so far are returned.
     */
    private Vector loadTasks(String filter) {
        Vector result = new Vector();
        RecordEnumeration re = null;
        try {
            re = this.getDbRS().enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int rid = re.nextRecordId();
                byte[] record = this.getDbRS().getRecord(rid);
                TaskRecord temp = new TaskRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                // The record ID is kept on the task so later updates and deletes address this
                // record.
                temp.setRecordId(rid);
                temp.setCode(dis.readUTF());
                temp.setStatus(dis.readUTF());
                temp.setOperation(dis.readUTF());
                temp.setSender(dis.readUTF());
                temp.setDescription(dis.readUTF());
                temp.setTimestamp(dis.readLong());
                if (filter.equals("")) {
                    result.addElement(temp);
                } else if (filter.equals("EX")) {
                    if (temp.getStatus().equals("EX") || temp.getStatus().equals("EC")) {
                        result.addElement(temp);
                    }
                } else if (filter.equals("CO")) {
                    if(temp.getStatus().equals("CO") || temp.getStatus().equals("CC")) {
                        result.addElement(temp);
                    }
                } else if(temp.getStatus().equals(filter)) {
                    result.addElement(temp);
                }
                dis.close();
                bais.close();
            }
        } catch (RecordStoreException rsE) {
            System.out.println("TarefasConcluidasCarregar():eRS." + rsE.getMessage());
        } catch (IOException ioE) {
            System.out.println("TarefasConcluidasCarregar():eIO." + ioE.getMessage());
        } finally {
            try {
                // destroy releases the enumeration; the catch also covers re being null when
                // enumerateRecords failed.
                re.destroy();
            } catch (Exception EE) {
            }
        }
        return result;
    }
    
    /**
     * Rebuilds the List from scratch so item n matches Vector element n; the icon depends only on
     * status, and unknown statuses get the question icon.
     */
    private void fillList(List curList, Vector curVector) {
        Image icon;
        curList.deleteAll();
        if (curVector.size() > 0) {
            for(int n=0;n<curVector.size();n++) {
                TaskRecord temp = (TaskRecord)curVector.elementAt(n);
                if(temp.getStatus().equals("CO")) {
                    icon = loadImage("/AlnoLin/images/blue16.png");
                } else if(temp.getStatus().equals("CC")) {
                    icon = loadImage("/AlnoLin/images/yellow16.png");
                } else if(temp.getStatus().equals("EX")) {
                    icon = loadImage("/AlnoLin/images/green16.png");
                } else if(temp.getStatus().equals("SR")) {
                    icon = loadImage("/AlnoLin/images/tarefa16.png");
                } else if(temp.getStatus().equals("PA")) {
                    icon = loadImage("/AlnoLin/images/red16.png");
                } else if(temp.getStatus().equals("EC")) {
                    icon = loadImage("/AlnoLin/images/yellow16.png");
                } else {
                    icon = loadImage("/AlnoLin/images/question16.png");
                }
                curList.append(temp.getCode()+"-"+temp.getDescription(), icon);
            }
        }
        // The first item is selected so commands that read the selected index work at once; an
        // empty list is left without a selection.
        if(curList.size()>0) {
            curList.setSelectedIndex(0, true);
        }
    }

    /**
     * Calls receive on its own thread rather than inside notifyIncomingMessage, which the
     * messaging API calls on a platform thread that should return quickly. Connections noted by
     * the listener wait in pendingConnections, and each receive result, message or IOException, is
     * wrapped in a ReceivedMessage and queued for the processor.
     */
    public final class MessageReceiver implements Runnable, MessageListener {

        private Vector pendingConnections = new Vector();
        private Vector messageQueue;
        private boolean stopped;

        public MessageReceiver(Vector messageQueue) {
            this.messageQueue = messageQueue;
            (new Thread(this)).start();
        }

        /**
         * Once stopped, new notifications are dropped.
         */
        public final void notifyIncomingMessage(MessageConnection conn) {
            if (!this.stopped) {
                synchronized (pendingConnections) {
                    pendingConnections.addElement(conn);
                    pendingConnections.notify();
                }
            }
        }

        public final void run() {
            // Keeps looping after stop until pendingConnections is drained, so messages already
            // notified are still received.
            while (!this.stopped || !pendingConnections.isEmpty()) {
                MessageConnection conn = null;
                synchronized (pendingConnections) {
                    // The inner loop rechecks its condition after every wake-up, so spurious
                    // wake-ups just lead back to waiting.
                    while (!stopped && pendingConnections.isEmpty()) {
                        try {
                            pendingConnections.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!pendingConnections.isEmpty()) {
                        conn = (MessageConnection) pendingConnections.elementAt(0);
                        pendingConnections.removeElementAt(0);
                    }
                }
                if (conn == null) {
                    continue;
                }
                try {
                    ReceivedMessage receiverMsg = new ReceivedMessage();
                    try {
                        // An IOException is carried in the ReceivedMessage instead of being
                        // thrown; the processor skips messages whose error is set.
                        receiverMsg.message = conn.receive();
                    } catch (IOException e) {
                        receiverMsg.error = e;
                    }
                    // Queued and notified under the queue lock, matching the processor's wait on
                    // the same Vector.
                    synchronized (messageQueue) {
                        messageQueue.addElement(receiverMsg);
                        messageQueue.notify();
                    }
                } catch (Exception ex) {
                    Displayable current;
                    Alert alert = new Alert("Erro", ex.getMessage(), null, AlertType.ERROR);
                    alert.setTimeout(5000);
                    current = display.getCurrent();
                    display.setCurrent(alert, current);
                }
            }
        }

        /**
         * Sets stopped and wakes the waiting thread under the same lock that run waits on.
         */
        public final void stop() {
            synchronized (pendingConnections) {
                this.stopped = true;
                pendingConnections.notify();
            }
        }
    }
}
