/*
 * Holds the app's interface strings in three static key-to-text maps, one each for Korean, English
 * and Spanish, and answers lookups for the language stored in shared preferences. The Korean and
 * English maps start empty and are filled through their setters, which NetworkChangeReceiver calls
 * with data fetched from the server. The Spanish map is filled only by initSpanishTexts from an
 * embedded JSON document. getText reads the preference on every call, so a language switch takes
 * effect on the next lookup without reloading anything. In getText, missing keys, unknown
 * languages and exceptions all yield an empty string instead of an error.
 */
package com.example.blipy.helpers;

import android.content.Context;

import com.example.blipy.R;
import com.example.blipy.models.ResponceCopy;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageCashe {
    /**
     * Korean strings, also used when no language preference has been saved, because getText
     * defaults to "ko"; replaced wholesale by setTextMapKo and empty until a fetch succeeds, an
     * emptiness NetworkChangeReceiver relies on to decide whether to fetch.
     */
    static HashMap<String, String> textMapKo = new HashMap<>();
    /**
     * English strings, selected by the preference value "eng"; empty until setTextMapEng receives
     * the server's data.
     */
    static HashMap<String, String> textMapEng = new HashMap<>();
    /**
     * Spanish strings, selected by "es"; there is no setter, so this map changes only when
     * initSpanishTexts succeeds.
     */
    static HashMap<String, String> textMapEs = new HashMap<>();

    /**
     * Builds the Spanish map from a hard-coded response envelope with "status", "data", "errors"
     * and "errorCode" fields, so the same model shape used for server replies can read it; only
     * the "data" object becomes the map, and calling it again replaces the map with a fresh copy
     * of the same content.
     */
    public static void initSpanishTexts(){
        try {
            // The org.json parse checks that the literal is valid JSON before Gson sees it; on
            // JSONException the empty catch leaves textMapEs as it was, which is empty on first
            // use.
            JSONObject spanishTextJson = new JSONObject("{\n" +
                    "    \"status\": \"ok\",\n" +
                    "    \"data\": {\n" +
                    "        \"Welcome_Title1\": \"Bienvenido/a a Blipy\",\n" +
                    "        \"Welcome_Description1\": \"Una aplicación de notificaciones en tiempo real para tus actualizaciones diarias.\",\n" +
                    "        \"Welcome_Title2\": \" Tu mejor amigo de notificaciones\",\n" +
                    "        \"Welcome_Description2\": \"Solo estás a un paso de tu primera notificación\",\n" +
                    "        \"Login_Header\": \"INICIAR SESIÓN\",\n" +
                    "        \"Login_Title1\": \"No tienes una cuenta? \",\n" +
                    "        \"Login_Signup\": \"REGISTRARSE\",\n" +
                    "        \"Phone_Number\": \"Número de celular\",\n" +
                    "        \"Password_Password\": \"Contraseña\",\n" +
                    "        \"Login_Remember\": \"Acuérdate de mí\",\n" +
                    "        \"Notifications_Header\": \"Notificaciones\",\n" +
                    "        \"Notifications_Title1\": \"Aquí puedes cambiar la configuración de las notificaciones.\",\n" +
                    "        \"Notifications_ReceiveNotifications\": \"Recibir Notificaviones Push\",\n" +
                    "        \"Notifications_Urgent\": \"Urgente\",\n" +
                    "        \"Notifications_Event\": \"Evento\",\n" +
                    "        \"Notifications_Notice\": \"Nota\",\n" +
                    "        \"ChangePassword_Header\": \"Cambiar la contraseña\",\n" +
                    "        \"ChangePassword_Title1\": \"Para cambiar su contraseña, rellene la siguiente información.\",\n" +
                    "        \"ChangePassword_ButtonOk\": \"CONFIRMAR\",\n" +
                    "        \"Password_Current\": \"Contraseña actual\",\n" +
                    "        \"Password_New\": \"Contraseña nueva\",\n" +
                    "        \"Password_Repeat\": \"Repita la contraseña\",\n" +
                    "        \"Password_Footer1\": \"Al menos 8 caracteres\",\n" +
                    "        \"Password_Footer2\": \"Debe contener números de (0-9)\",\n" +
                    "        \"Password_Footer3\": \"Coincidencia de contraseñas\",\n" +
                    "        \"Password_Confirm\": \"Confirmar la contraseña\",\n" +
                    "        \"ForgotPassword_Header\": \"Olvidé mi contraseña\",\n" +
                    "        \"ForgotPassword_Title1\": \"Para restablecer su contraseña, rellene la siguiente información.\",\n" +
                    "        \"ForgotPassword_ButtonOk\": \"Continuar\",\n" +
                    "        \"SmsVer_Header\": \"Verificación por SMS\",\n" +
                    "        \"SmsVer_Title1\": \"Le hemos enviado un SMS con su código de verificación.\",\n" +
                    "        \"SmsVer_Description1\": \"Introduzca el código de 4 dígitos enviado a\",\n" +
                    "        \"SmsVer_Resent\": \"Reenviar el código\",\n" +
                    "        \"SmsVer_ChangeMobile\": \"Cambiar el número de celular\",\n" +
                    "        \"SmsVer_Footer1\": \"Su contraseña está cambiada.\",\n" +
                    "        \"Logout_Message\": \" ¿Está seguro de que quiere cerrar la sesión?\",\n" +
                    "        \"Logout_ButtonCancel\": \"Cancelar\",\n" +
                    "        \"Logout_ButtonOk\": \"Cerrar la sesión\",\n" +
                    "        \"Login_ButtonOk\": \"Ingresar\",\n" +
                    "        \"Login_ForgotPassword\": \"¿Ha olvidado su contraseña?\",\n" +
                    "        \"Signup_Header\": \"REGISTRARSE\",\n" +
                    "        \"Signup_Title1\": \"¿Ya tiene una cuenta?\",\n" +
                    "        \"Signup_Signup\": \"REGSTRARSE\",\n" +
                    "        \"Signup_ButtonContinue\": \"CONTINUAR\",\n" +
                    "        \"Signup_Footer1\": \"<span>Haciendo click en Continuar, Ud. acepta las </span><br><a href=\\\"https://www.app-site.example/terms-and-conditions\\\" target=\\\"_blank\\\"> condiciones de servicio</a><span> y </span><a href=\\\"https://www.app-site.example/privacy-policy\\\" target=\\\"_blank\\\"> política de privacidad de Blipy.</a>\",\n" +
                    "    \"Signup_ButtonOk\": \"REGISTRARSE\",\n" +
                    "    \"Signup_Footer2\": \"Ya estás registrado!\",\n" +
                    "    \"Profile_Header\": \"Perfil\",\n" +
                    "    \"Profile_AddPhoto\": \"+Añadir foto de perfil\",\n" +
                    "    \"Profile_Language\": \"Idioma\",\n" +
                    "    \"Profile_Notifications\": \"Notificaciones\",\n" +
                    "    \"Profile_ChangePassword\": \"Cambiar la contraseña\",\n" +
                    "    \"Profile_Logout\": \"CERRAR LA SESIÓN\",\n" +
                    "    \"Feed_Header\": \"Actualización de noticias\",\n" +
                    "    \"Feed_EmptyTitle\": \"Todavía no hay publicaciones\",\n" +
                    "    \"Feed_EmptyDiscription\": \"Parece que aún no tienes ningún post. Vuelve a comprobarlo más tarde.\",\n" +
                    "    \"Menu_Profile\": \"Perfil\",\n" +
                    "    \"Menu_Feed\": \"Actualización de noticias\",\n" +
                    "    \"Menu_Notifications\": \"Notificaciones\",\n" +
                    "    \"Notification_Header\": \"Notificaciones\",\n" +
                    "    \"Notification_EmptyTitle\": \"Todavía no hay notificaciones\",\n" +
                    "    \"Notification_EmptyDiscription\": \"Parece que aún no tienes ninguna notificación. Vuelve a comprobarlo más tarde.\",\n" +
                    "    \"Notification_SeePost\": \"Ver la publicación\",\n" +
                    "    \"Language_English\": \"Inglés\",\n" +
                    "    \"Language_Korean\": \"Coreano\",\n" +
                    "    \"Language_Cancel\": \"Cancelar\",\n" +
                    "    \"Password_Title1\": \"Confirme su contraseña\",\n" +
                    "    \"Password_NotMatch\": \"Oops! La contraseña no coincide. Inténtelo de nuevo.\",\n" +
                    "    \"Profile_Version\": \"Versión de la aplicación\",\n" +
                    "    \"Profile_ChangePhoto\": \"Cambiar la foto\",\n" +
                    "    \"Feed_NewPost\": \"Publicaciones nuevas\",\n" +
                    "    \"Phone_Footer1\": \"Hemos enviado un SMS con el código de verificación a tu nuevo número.\",\n" +
                    "    \"Phone_ButtonOk\": \"Guardar\",\n" +
                    "    \"ErrMsg_ExceptionBakend\": \"Algo salió mal\",\n" +
                    "    \"ConfirmPassword_ButtonOk\": \"Confirmar\",\n" +
                    "    \"ConfirmPassword_YourPassword\": \"Su contraseña\",\n" +
                    "    \"Phone_Footer2\": \"Te enviaremos un SMS con tu código de verificación.\",\n" +
                    "    \"Phone_Footer3\": \" Su número de celular se ha cambiado \",\n" +
                    "    \"Button_SeeMore\": \"Ver más\",\n" +
                    "    \"Button_Cancel\": \"Cancelar\",\n" +
                    "    \"Photo_TakePhoto\": \"Tomar una foto\",\n" +
                    "    \"Photo_ChooseFromLibrary \": \"Elija de la biblioteca\",\n" +
                    "    \"Button_Ok\": \"OK\",\n" +
                    "    \"ErrMsg_NoConnection\": \"Sin conexión a Internet\",\n" +
                    "    \"Password_Footer4\": \"Crear una nueva contraseña\"\n" +
                    "    },\n" +
                    "    \"errors\": null,\n" +
                    "    \"errorCode\": 0\n" +
                    "    }");
            Gson gson = new Gson();
            // String.valueOf calls the JSONObject's toString, which serializes it again, and Gson
            // maps the nested "data" object onto ResponceCopy's data field as a key-to-text map.
            ResponceCopy respData = gson.fromJson(String.valueOf(spanishTextJson), ResponceCopy.class);
            // The parsed map replaces the previous one by reference rather than being merged into
            // it.
            textMapEs = respData.getData();
        }catch (JSONException e){
        }
    }
    /**
     * Picks the map for the current language and looks the key up in it. For example, with the
     * preference "es" and key "Button_Ok" it returns "OK" once initSpanishTexts has run, while
     * with no saved preference it looks in the Korean map.
     */
    public static String getText(String key) {
        try {
            // The preference file name comes from the string resource pref2, opened in private
            // mode; a missing "language" entry falls back to "ko".
            String lang = BlipyApplication.getAppContext()
                    .getSharedPreferences(BlipyApplication.getAppContext().getString(R.string.pref2), Context.MODE_PRIVATE).getString("language", "ko");
            // Each branch checks containsKey first, so an absent key returns "" instead of null;
            // matching is exact, so values such as "en" or "ES" fall through to the final else.
            if (lang.equals("ko")) {
                if (textMapKo.containsKey(key)) {
                    return textMapKo.get(key);
                } else {
                    return "";
                }
            } else if(lang.equals("eng")){
                if (textMapEng.containsKey(key)) {
                    return textMapEng.get(key);
                } else {
                    return "";
                }
            } else if(lang.equals("es")){
                if (textMapEs.containsKey(key)) {
                    return textMapEs.get(key);
                } else {
                    return "";
                }
            }else {
                // Any preference value other than "ko", "eng" or "es" gets an empty string for
                // every key.
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the live map, not a copy, so a caller that mutates it changes what getText returns;
     * NetworkChangeReceiver checks it for emptiness.
     */
    public static HashMap<String, String> getTextMapKo() {
        return textMapKo;
    }

    /**
     * Replaces the Korean map with the given instance; a null argument makes later Korean lookups
     * throw into getText's catch and return "".
     */
    public static void setTextMapKo(HashMap<String, String> textMapKo) {
        LanguageCashe.textMapKo = textMapKo;
    }

    /**
     * Returns the live English map; its emptiness is what triggers a fetch in
     * NetworkChangeReceiver.
     */
    public static HashMap<String, String> getTextMapEng() {
        return textMapEng;
    }

    /**
     * Replaces the English map, normally with the data field of a successful server reply.
     */
    public static void setTextMapEng(HashMap<String, String> textMapEng) {
        LanguageCashe.textMapEng = textMapEng;
    }
}
