package com.zenberix.aeexp.utils;

import java.lang.reflect.Field;

import org.anddev.andengine.engine.handler.UpdateHandlerList;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.EntityModifierList;
import org.anddev.andengine.entity.modifier.IEntityModifier;

public class EntityUtils {
	
	/**
	 * This method looks if the entity has an {@linkplain EntityModifier} registered.
	 * 
	 * @return true if the entity has an {@linkplain EntityModifier} registered, false otherwise.
	 */
	public static boolean isBeingAnimated(Entity entity){
		boolean toReturn = false;
		if(entity != null){
			try{
				// Reads a private engine field by reflection; if that field is renamed or missing,
				// the trace is printed and false is returned.
				Field mUpdateHandlersField = Entity.class.getDeclaredField("mEntityModifiers");
				mUpdateHandlersField.setAccessible(true);           
	
				EntityModifierList mEntityModifiers = (EntityModifierList)mUpdateHandlersField.get(entity);
			
				if(mEntityModifiers != null){
					if(mEntityModifiers.size() != 0)
						toReturn = true;
				}
			}catch(Exception e){
				// Any reflection failure ends up as false, the same answer as having no modifiers.
				e.printStackTrace();
			}
		}
		return toReturn;
	}
	
	/**
	 * Applies the given {@linkplain IEntityModifier} to the given {@linkplain IEntity} and all his childs, all of then recursively.
	 */
	public static void applyModifierToParentAndChilds(IEntityModifier modifier, IEntity rootParent){
		
		rootParent.registerEntityModifier(modifier);
		for (int i = 0; i < rootParent.getChildCount(); i++) {
			// Each child gets its own deep copy while the root keeps the original, so no two
			// entities share one modifier object.
			applyModifierToParentAndChilds(modifier.deepCopy(), rootParent.getChild(i));
		}
	}
	
	
	/**
	 * This method looks if the entity has an update handler registered.
	 * 
	 * @return true if the entity has an update handler registered, false otherwise.
	 */
	public static boolean hasUpdateHandlerRegistered(Entity entity){
		boolean toReturn = false;
		if(entity != null){
			try{
				// Same reflective pattern as isBeingAnimated: a null entity, a null list or any
				// failure all give false.
				Field mUpdateHandlersField = Entity.class.getDeclaredField("mUpdateHandlers");
				mUpdateHandlersField.setAccessible(true);           
	
				UpdateHandlerList mUpdateHandlers =  (UpdateHandlerList) mUpdateHandlersField.get(entity);
			
				if(mUpdateHandlers != null){
					if(mUpdateHandlers.size() != 0)
						toReturn = true;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return toReturn;
	}
}
