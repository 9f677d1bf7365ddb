package com.m7.wide.debugger.core;

/**
 * Classe permettant de manipuler des données élémentaires relatives au
 * débogueur Nitrox
 * 
 * 
 */

public class Debugger {

	/**
	 * Retourne l'identifiant unique du débogueur.
	 * 
	 * @return identifiant projet
	 */

	public static String getUniqueIdentifier()
	{
		// Same string as WideDebugModel.getModelIdentifier; keep the two equal.
		return "com.m7.wide.debugger.jsp";
	}
}
