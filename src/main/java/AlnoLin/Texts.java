/*
 * Supplies every user-visible label and message of the interface in one of two languages. The
 * choice is made from a single string fixed at construction. Each accessor returns the English
 * text only when that string equals "ingles" exactly, case-sensitively. Any other value, including
 * the empty string, yields the Portuguese text. A few accessors (credit lines, brand, login,
 * select label) return the same text in both cases. aboutText composes several of the other
 * accessors into one multi-line block.
 */
package AlnoLin;

public final class Texts 
{
	/**
	 *Mantem configuracoes sobre o idioma a ser utilizado pela interface do MIDlet 
	 */
	private String language = "";
	
	/**
	 * The language is stored once and never changed, so switching language needs a new instance.
	 * It must not be null, because every accessor calls equals on it.
	 */
	public Texts (MobilDoMidlet midlet, String language)
	{
		this.language = language;
	}
	
	public final String take()
	{
		 // The comparison is exact and case-sensitive: "Ingles" or "english" falls through to
		 // Portuguese.
		 if ( this.language.equals("ingles") )
			return "Take";
		 else
		 	return "Aceitar";
	}
	
	public final String help()
	{
		 if ( this.language.equals("ingles") )
			return "Help";
		 else
		 	return "Ajuda";	
	}
	
	public final String delete()
	{
		 if ( this.language.equals("ingles") )
			return "Delete";
		 else
		 	return "Apagar";	
	}
	
	public final String updated()
	{
		if ( this.language.equals("ingles") )
			return "Updated";
		else
		 	return "Atualizada";
	}

	public final String finished()
	{
		// Accented Portuguese characters are written as Unicode escapes, keeping the source pure
		// ASCII. This holds for the other escaped strings below.
		if ( this.language.equals("ingles") )
			return "Finished";
		else
		 	return "Conclu\u00edda";	
	}
	
	public final String finish()
	{
		if ( this.language.equals("ingles") )
			return "Finish";
		else
		 	return "Concluir";
	}
	
	public final String configuration()
	{
		 if ( this.language.equals("ingles") )
			return "Configuration";
		 else
		 	return "Configura\u00e7\u00e3o";
	}

	public final String configurationSaved()
	{
		 // This message matches the constructor rule: a new language only shows once a new
		 // instance is built, which here means after a restart.
		 if ( this.language.equals("ingles") )
			return "Configuration saved. Some configurations (language) will only be in effect after reinicialization of the application.";
		 else
		 	return "Configuracao alterada com sucesso. Algumas configuracoes (idioma) precisam que o aplicativo seja reinicializado para entrarem em operacao. ";
	}
	
	public final String confirm()
	{
		if ( this.language.equals("ingles") )
			return "Confirm";
		else
		 	return "Confirma";
	}
	
	public final String confirmed()
	{
		if ( this.language.equals("ingles") )
			return "Confirmed";
		else
		 	return "Confirmada";	
	}
	
	public final String takeConfirmation()
	{
		if ( this.language.equals("ingles") )
			return "Do you really want to take this task?";
		else
		 	return "Deseja realmente aceitar essa tarefa?";
	}

	public final String deleteConfirmation()
	{
		if ( this.language.equals("ingles") )
			return "Do you really want to delete this task?";
		else
		 	return "Deseja realmente apagar essa tarefa?";
	}

	public final String finishConfirmation()
	{
		if ( this.language.equals("ingles") )
			return "Do you really want to finish this task?";
		else
		 	return "Deseja realmente concluir essa tarefa?";
	}
	
	public final String detail()
	{
		 if ( this.language.equals("ingles") )
			 return "Detail";
		 else
		 	return "Detalhe";
	}

	public final String taskDetail()
	{
		 // The trailing space lets a caller append a task identifier directly after the label.
		 if ( this.language.equals("ingles") )
			 return "Task Detail ";
		 else
		 	return "Detalhe da Tarefa ";
	}

	public final String creditLineOne()
	{
		 	// This line is language-independent and ends with a newline, which aboutText relies on
		 	// to separate the credit lines.
		 	return "Ana Exemplo\n";
	}

	public final String languageLabel()
	{
		 if ( this.language.equals("ingles") )
			 return "Language";
		 else
		 	return "Idioma";
	}

	public final String finishHint()
	{
		 // This is the only hint tying task state to a color. Confirmed tasks are shown green, and
		 // only those may be finished.
		 if ( this.language.equals("ingles") )
			 return "Only confirmed tasks (green) can be finished.";
		 else
		 	return "Somente tarefas confirmadas (verdes) podem ser conclu\u00eddas.";
	}

	public final String info()
	{
		 if ( this.language.equals("ingles") )
			 return "Info";
		 else
		 	return "Informa\u00e7\u00e3o";
	}
	
	public final String login()
	{
		 // Both branches return the same word, so the result does not depend on the language.
		 if ( this.language.equals("ingles") )
			 return "Login";
		 else
		 	return "Login";
	}

	public final String takenMessageSent()
	{
		 if ( this.language.equals("ingles") )
			 return "Task taken message was sent.";
		 else
		 	return "Mensagem de aceite de tarefa enviada.";
	}

	public final String finishMessageSent()
	{
		 if ( this.language.equals("ingles") )
			 return "Task finish message was sent.";
		 else
		 	return "Mensagem de conclus\u00e3o de tarefa enviada!";
	}
	
	public final String newOfferReceived()
	{
		 if ( this.language.equals("ingles") )
			 return "New task offer received.";
		 else
		 	return "Nova oferta de tarefa recebida.";
	}
	
	public final String no()
	{
		 if ( this.language.equals("ingles") )
			 return "No";
		 else
		 	return "N\u00e3o";
	}
	
	public final String stop()
	{
		 if ( this.language.equals("ingles") )
			 return "Stop";
		 else
		 	return "Parar";
	}
	
	public final String serviceOperator()
	{
		 if ( this.language.equals("ingles") )
			 return "Service Operator";
		 else
		 	return "Operadora";
	}
	

	public final String creditLineTwo()
	{
		 	// Like creditLineOne, this ends with a newline that aboutText relies on.
		 	return "Bruno Exemplo\n";
	}
	
	public final String quitPrompt()
	{
		 if ( this.language.equals("ingles") )
			 return "Quit application?";
		 else
		 	return "Sair do aplicativo?";
	}
	
	public final String refused()
	{
		 if ( this.language.equals("ingles") )
			 return "Refused";
		 else
		 	return "Recusada";
	}

	public final String quit()
	{
		 if ( this.language.equals("ingles") )
			 return "Quit";
		 else
		 	return "Sair";
	}
	
	public final String save()
	{
		 if ( this.language.equals("ingles") )
			 return "Save";
		 else
		 	return "Salvar";
	}
		
	public final String yes()
	{
		 if ( this.language.equals("ingles") )
			 return "Yes";
		 else
		 	return "Sim";
	}

	public final String selectLabel()
	{
		 // The label is shared by both languages, so changing one branch alone would make them
		 // differ.
		 if ( this.language.equals("ingles") )
			 return "Selec";
		 else
		 	return "Selec";
	}
	
	public final String about()
	{
		 if ( this.language.equals("ingles") )
			 return "About";
		 else
		 	return "Sobre";
	}

	public final String aboutText()
	{
		 // The text is built by plain concatenation, starting from an empty string.
		 String text = "";
		 if ( this.language.equals("ingles") )
		 {
			 // The resulting layout is: brand line, a blank-free break, the "Developed by" credit
			 // (its newline comes from creditLineOne), then the "Produced by" credit. An extra
			 // "\n" after that credit leaves one blank line, followed by the download line and the
			 // contact line, which has no trailing newline.
			 text = text + this.brandLine() + "\n";
			 text = text + "Developed by " + this.creditLineOne();
			 text = text + "Produced by " + this.creditLineTwo() + "\n";
			 text = text + "Download the latest version of this application at wap.getjar.com, quick download 4170\n";
			 text = text + "For more information write to contact@vendor.example";
		 }
		 else
		 {
		 	// The Portuguese branch uses the same line structure, so both languages render with
		 	// identical spacing.
		 	text = text + this.brandLine() + "\n";
			 text = text + "Desenvolvido por " + this.creditLineOne();
			 text = text + "Produzido por " + this.creditLineTwo() + "\n";
			 text = text + "Baixe a \u00faltima vers\u00e3o deste aplicativo no site wap.getjar.com, 'quick download' n\u00famero 4170\n";
			 text = text + "Para maiores informa\u00e7\u00f5es escreva para contact@vendor.example";
		 }
		 return text;
	}

	public final String task()
	{
		 if ( this.language.equals("ingles") )
			 return "Task";
		 else
		 	return "Tarefa";
	}

	public final String tasksDone()
	{
		 if ( this.language.equals("ingles") )
			 return "Tasks Done";
		 else
		 	return "Tarefas Conclu\u00eddas";
	}

	public final String tasksAvailable()
	{
		 if ( this.language.equals("ingles") )
			 return "Tasks Available";
		 else
		 	return "Tarefas Dispon\u00edveis";
	}
	
	public final String tasksOngoing()
	{
		 if ( this.language.equals("ingles") )
			 return "Tasks On Going";
		 else
		 	return "Tarefas em Execu\u00e7\u00e3o";
	}


	public final String brandLine()
	{
		 if ( this.language.equals("ingles") )
		 {
			 // Both branches return the same brand text, keeping the about screen header identical
			 // across languages.
			 return "Example Studio";
		 }
		 else
		 {
		 	return "Example Studio";
		 }
	}

	public final String back()
	{
		// Like the other accessors, any language value other than "ingles" gets the Portuguese
		// label.
		if ( this.language.equals("ingles") )
			return "Back";
		else
		 	return "Voltar";
	}

	
}
